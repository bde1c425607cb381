/*
 * Returns the files list of the workspace manager's tree, exactly as the manager supplies it.
 */
package app.routes

internal class WorkspaceFileNames(
    private val server: AppServer,
) {
    suspend fun invokeTyped(): List<String> = server.workspaceManager.tree().files
}
