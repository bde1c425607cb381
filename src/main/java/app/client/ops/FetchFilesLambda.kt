package app.client.ops

internal class FetchFilesLambda(
    private val appState: AppState,
) {
    /**
     * Fetches the whole workspace tree on every call and returns only its files.
     */
    suspend fun listFiles(): List<String> {
        val response = appState.workspaceManager.fetchTree()
        return response.files
    }
}
