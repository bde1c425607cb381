package app.client.ops

import io.ktor.server.routing.Route

class WorkspaceFileLookup(private val owner: ReviewController, private val route: Route) {
    suspend fun start(): WorkspaceFile? {
        // Without a workspace path the tree is never read; null comes back immediately.
        val path = owner.workspaceManager().path() ?: return null
        // Any failure while reading the tree yields null instead of an error
        return try {
            val tree = owner.workspaceManager().workspace().tree()
            WorkspaceFile(path, tree.files)
        } catch (_: Throwable) {
            null
        }
    }
}
