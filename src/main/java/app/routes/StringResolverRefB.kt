/*
 * Each suspending call passes its string to the server's resolveStringAsync and returns the
 * result.
 */
package app.routes

internal class StringResolverRefB(private val target: AppServer) : suspend (String) -> String {
    override suspend fun invoke(p1: String) = target.resolveStringAsync(p1)
}
