package app.routes

internal class ListWorkspaceFilesRetry(
    private val session: ReviewSession,
) {
    /**
     * A single fetchTree call per run with no loop; only the file list is returned.
     */
    suspend fun runSuspend(): List<String> = session.workspaceManager.fetchTree().files
}
