/*
 * Passes the resolved root, the workspace's full file list and the root's request to
 * libraryManager.mapEnvironment, returning its map.
 */
package app.routes

import java.nio.file.Path

suspend fun AppServer.buildFileMap(root: Path): Map<String, String> {
    val libraries = libraryManager
    val resolvedRoot = root.resolveHome()
    val workspace = getWorkspaceManager()
    val allFiles = workspace.fetchTree().files
    val review = root.toRequest()
    return libraries.mapEnvironment(resolvedRoot, allFiles, review)
}
