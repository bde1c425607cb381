/*
 * Hands callers the workspace manager's tree().files list directly, without copying or filtering
 * it.
 */
package app.routes

internal class WorkspaceFileNamesCopy(
    private val server: AppServer,
) {
    suspend fun invokeTyped(): List<String> = server.workspaceManager.tree().files
}
