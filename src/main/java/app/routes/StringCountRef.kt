/*
 * Wraps the server's countMatches as a suspending function from a string to a count.
 */
package app.routes

internal class StringCountRef(private val target: AppServer) : suspend (String) -> Int {
    override suspend fun invoke(p1: String) = target.countMatches(p1)
}
