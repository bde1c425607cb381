/*
 * Exposes the server's countMatches as a suspending string-to-Int function.
 */
package app.routes

internal class StringCountRefC(private val target: AppServer) : suspend (String) -> Int {
    override suspend fun invoke(p1: String) = target.countMatches(p1)
}
