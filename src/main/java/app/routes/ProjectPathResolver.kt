/*
 * Maps the workspace root to an ID through the starter, or returns null without a root.
 */
package app.routes

internal suspend fun AppServer.resolveProjectPath(): String? {
    val mgr = getWorkspaceManager()
    val projectDir = mgr.rootPath() ?: return null
    return getStarter().resolveId(projectDir)
}
