/*
 * Exposes the server's loadStringList as a suspending supplier of a string list.
 */
package app.routes

internal class StringListLoaderF(private val target: AppServer) : suspend () -> List<String> {
    override suspend fun invoke() = target.loadStringList()
}
