/*
 * Returns the whole tree response from the workspace manager, not just its file list.
 */
package app.client.ops

import app.routes.AppServer

import com.altatix.client.response.TreeResponse

class WorkspaceTreeLambda(
    private val reviewController: AppServer
) {
    suspend fun runWorkspaceTree(): TreeResponse =
        reviewController.workspaceManager.tree()
}
