package app.client.ops

internal class WorkspaceFileLister(
    private val controller: ReviewController,
) {
    /**
     * Only the file list of the fetched tree is returned.
     */
    suspend fun collectFiles(): List<String> = controller.workspaceManager.fetchTree().files
}
