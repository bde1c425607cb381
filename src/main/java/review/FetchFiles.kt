/*
 * Suspends to read the workspace manager's tree and returns only its files list.
 */
package review

import app.routes.AppServer

internal class FetchFiles(
    private val controller: AppServer,
) {
    public suspend fun fetchFiles(): List<String> = controller.workspaceManager.tree().files
}
