package app.routes

import com.altatix.bugreview.test.RunTargetHint

/** Lists the live URLs of the unfinished runs for the open project. Empty when no project is open.
 *
 *  In dev mode it also adds the project's iOS environment as targets, one per simulator, each
 *  carrying the environment's flows. */
class LoadRunTargets(private val appServer: AppServer) {
    suspend operator fun invoke(): List<RunTargetHint> {
        val root = appServer.workspaceManager.projectRoot() ?: return emptyList()
        // Keeps only runs that have not ended, belong to this project root and have a non-blank
        // URL.
        val running = appServer.runRegistry.runs().value
            .filter { it.endedAt == null && it.root == root.toString() && !it.appUrl.isNullOrBlank() }
            .map { RunTargetHint(kind = "web", name = it.name, url = it.appUrl) }
        if (!AppServer.isDevMode) return running
        // A failure reading the iOS environment is swallowed, so the web runs are still returned
        // without iOS targets.
        val env = runCatching { appServer.gitCache.iosEnvironment(root) }.getOrNull()
        val flows = env?.flows ?: emptyList()
        val simulators = env?.simulators ?: emptyList()
        val iosHints = simulators.map {
            RunTargetHint("ios", it.name, udid = it.udid, osVersion = it.osVersion, flows = flows)
        }
        return running + iosHints
    }
}
