/*
 * Returns the file entries from the workspace manager's current tree.
 */
package app.routes

suspend fun AppServer.listWorkspaceFiles(): List<String> {
    return workspaceManager.tree().files
}
