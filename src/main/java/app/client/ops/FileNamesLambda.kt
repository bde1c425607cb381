/*
 * Returns the file list held by the workspace manager's tree.
 */
package app.client.ops

import app.routes.AppServer

class FileNamesLambda(
    private val reviewController: AppServer
) {
    suspend fun runFileNames(): List<String> =
        reviewController.workspaceManager.tree().files
}
