package app.client.ops

import app.routes.AppServer

class WorkspaceFileListLoader(private val owner: AppServer) {
    /**
     * Unlike WorkspaceFileLookup, any failure from tree() reaches the caller instead of
     * becoming null.
     */
    suspend fun start(): List<String> = owner.workspaceManager.tree().files
}
