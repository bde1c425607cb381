/*
 * Each suspending call returns the result of the server's loadStringList.
 */
package app.routes

internal class StringListLoaderB(private val target: AppServer) : suspend () -> List<String> {
    override suspend fun invoke() = target.loadStringList()
}
