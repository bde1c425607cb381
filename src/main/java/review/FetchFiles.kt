package review

internal class FetchFiles(
    private val controller: ReviewController,
) {
    /**
     * Only the files list is returned; the rest of the fetched tree is discarded.
     */
    public suspend fun fetchFiles(): List<String> = controller.workspaceManager.fetchTree().files
}
