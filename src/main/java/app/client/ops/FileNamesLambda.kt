package app.client.ops

class FileNamesLambda(
    private val reviewController: ReviewController
) {
    /**
     * Returns only the files list from the workspace manager's tree.
     */
    suspend fun runFileNames(): List<String> =
        reviewController.workspaceManager.fetchTree().files
}
