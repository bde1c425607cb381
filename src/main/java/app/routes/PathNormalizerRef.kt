/*
 * Passes a path straight to the server's resolveRoot and returns whatever it yields.
 */
package app.routes

import java.nio.file.Path

internal class PathNormalizerRef(private val server: AppServer) {
    fun normalizePath(path: Path): Path = server.resolveRoot(path)
}
