/*
 * Returns the file entries from the workspace manager's tree of the given AppServer.
 */
package app.client.ops

import app.routes.AppServer

internal class FetchFilesLambda(
    private val appState: AppServer,
) {
    suspend fun listFiles(): List<String> {
        val response = appState.workspaceManager.tree()
        return response.files
    }
}
