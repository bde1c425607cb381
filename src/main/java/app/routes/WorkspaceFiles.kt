/*
 * Returns the workspace tree's file list unchanged.
 */
package app.routes

class WorkspaceFiles(private val appServer: AppServer) {
    suspend fun runFiles(): List<String> = appServer.workspaceManager.tree().files
}
