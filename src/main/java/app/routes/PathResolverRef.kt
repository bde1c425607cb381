/*
 * Wraps the server's resolvePath as a Path-to-Path function for callers.
 */
package app.routes

import java.nio.file.Path

internal class PathResolverRef(private val target: AppServer) : (Path) -> Path {
    override fun invoke(p1: Path) = target.resolvePath(p1)
}
