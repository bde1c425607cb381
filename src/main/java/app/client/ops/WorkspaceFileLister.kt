/*
 * Returns the file paths listed in the workspace manager's current tree.
 */
package app.client.ops

import app.routes.AppServer

internal class WorkspaceFileLister(
    private val controller: AppServer,
) {
    suspend fun collectFiles(): List<String> = controller.workspaceManager.tree().files
}
