package app.routes

import io.ktor.server.routing.Route

/**
 * Pairs the workspace root with its file list; the two come from separate workspace-manager calls.
 */
internal class RouteFilesLoader(
    private val server: AppServer,
    private val route: Route,
) {
    // Null when there is no workspace root or when listing its files fails.
    suspend fun invokeTyped(): WorkspaceSnapshot? =
        server.getWorkspaceManager().workspaceRoot()?.let { workspaceRoot ->
            runCatching { WorkspaceSnapshot(workspaceRoot, server.getWorkspaceManager().workspace().tree().files) }.getOrNull()
        }
}
