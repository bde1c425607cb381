package app.client.ops

class WorkspaceFileListLoader(private val owner: ReviewController) {
    /**
     * Unlike WorkspaceFileLookup, any failure from fetchTree reaches the caller instead of
     * becoming null.
     */
    suspend fun start(): List<String> = owner.workspaceManager().fetchTree().files
}
