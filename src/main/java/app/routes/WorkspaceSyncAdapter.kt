/*
 * Adapts the server to ProbeClient by building a fresh DevServerLauncher for each sync request.
 */
package app.routes

import java.nio.file.Path

private class WorkspaceSyncAdapter(private val server: AppServer) : ProbeClient {
    /**
     * The two lambdas run only when the launcher calls them, so the tree and review lookups happen
     * lazily.
     */
    override suspend fun syncWorkspace(name: String, path: Path, log: (String) -> Unit): ProbeResult =
        DevServerLauncher(
            server.getRunRegistry(),
            { server.getWorkspaceManager().fetchTree().files },
            { key -> server.loadReview(key) },
        ).ensureAppRunning(name, path, log)
}
