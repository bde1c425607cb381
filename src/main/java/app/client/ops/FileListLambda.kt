/*
 * Returns the file list from the workspace manager's current tree.
 */
package app.client.ops

import app.routes.AppServer

class FileListLambda(
    private val reviewController: AppServer
) {
    suspend fun runFileList(): List<String> =
        reviewController.workspaceManager.tree().files
}
