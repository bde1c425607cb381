/*
 * Each suspending call passes its string to the server's countMatches and returns the count.
 */
package app.routes

internal class StringCountRefB(private val target: AppServer) : suspend (String) -> Int {
    override suspend fun invoke(p1: String) = target.countMatches(p1)
}
