package app.routes

internal class ListWorkspaceFiles(
    private val session: AppServer,
) {
    /**
     * Calls tree() on every run and returns only the file list from it.
     */
    suspend fun runSuspend(): List<String> = session.workspaceManager.tree().files
}
