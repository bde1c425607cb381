package app.client.ops

import com.altatix.client.response.TreeResponse

class WorkspaceTreeLambda(
    private val reviewController: ReviewController
) {
    /**
     * Nothing is cached here; each call asks the workspace manager for the tree.
     */
    suspend fun runWorkspaceTree(): TreeResponse =
        reviewController.workspaceManager.fetchTree()
}
