/*
 * Same lookup as FetchFiles: reads the workspace manager's tree and returns its files list.
 */
package review

import app.routes.AppServer

internal class FetchFilesTwo(
    private val controller: AppServer,
) {
    public suspend fun fetchFiles(): List<String> = controller.workspaceManager.tree().files
}
