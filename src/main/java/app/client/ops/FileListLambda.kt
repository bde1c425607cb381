package app.client.ops

class FileListLambda(
    private val reviewController: ReviewController
) {
    /**
     * Returns only the files list from the workspace manager's tree.
     */
    suspend fun runFileList(): List<String> =
        reviewController.workspaceManager.fetchTree().files
}
