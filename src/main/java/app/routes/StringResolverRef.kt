/*
 * Wraps the server's resolveStringAsync as a suspending string-to-string function.
 */
package app.routes

internal class StringResolverRef(private val target: AppServer) : suspend (String) -> String {
    override suspend fun invoke(p1: String) = target.resolveStringAsync(p1)
}
