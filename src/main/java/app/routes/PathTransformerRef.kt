/*
 * Also delegates to the server's resolvePath, acting as a Path-to-Path function.
 */
package app.routes

import java.nio.file.Path

internal class PathTransformerRef(private val target: AppServer) : (Path) -> Path {
    override fun invoke(p1: Path) = target.resolvePath(p1)
}
