package review

internal class FetchFilesTwo(
    private val controller: ReviewController,
) {
    /**
     * Each call fetches the tree again and returns only its files list.
     */
    public suspend fun fetchFiles(): List<String> = controller.workspaceManager.fetchTree().files
}
