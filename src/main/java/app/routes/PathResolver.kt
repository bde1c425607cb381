/*
 * Returns the java.nio.file.Path that the lookup service resolves, unchanged.
 */
package app.routes

internal class PathResolver(
    private val server: AppServer,
) {
    suspend fun invokeTyped(): java.nio.file.Path =
        server.getLookupService().resolvePath()
}
