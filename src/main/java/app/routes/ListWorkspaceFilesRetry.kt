package app.routes

internal class ListWorkspaceFilesRetry(
    private val session: AppServer,
) {
    /**
     * A single tree() call per run with no loop; only the file list is returned.
     */
    suspend fun runSuspend(): List<String> = session.workspaceManager.tree().files
}
