package app.client.ops

import io.ktor.server.routing.Route
import java.util.concurrent.CancellationException

class WorkspaceFileLookup(private val owner: ReviewController, private val route: Route) {
    suspend fun start(): WorkspaceFile? {
        // Without a workspace path the tree is never read; null comes back immediately.
        val path = owner.workspaceManager().path() ?: return null
        // Any failure but cancellation while reading the tree yields null instead of an error
        return try {
            val tree = owner.workspaceManager().workspace().tree()
            WorkspaceFile(path, tree.files)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }
}
