/*
 * Forwards a path to the server's resolveRoot and returns its result unchanged.
 */
package app.routes

import java.nio.file.Path

internal class PathCanonicalizerRef(private val server: AppServer) {
    fun canonicalPath(path: Path): Path = server.resolveRoot(path)
}
