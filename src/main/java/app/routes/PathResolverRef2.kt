/*
 * Delegates path resolution to the server's resolveRoot with no extra handling.
 */
package app.routes

import java.nio.file.Path

internal class PathResolverRef2(private val server: AppServer) {
    fun resolvePath(path: Path): Path = server.resolveRoot(path)
}
