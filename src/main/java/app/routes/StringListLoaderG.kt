/*
 * Wraps the server's loadStringList as a suspending no-argument function that returns strings.
 */
package app.routes

internal class StringListLoaderG(private val target: AppServer) : suspend () -> List<String> {
    override suspend fun invoke() = target.loadStringList()
}
