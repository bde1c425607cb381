package app.routes

internal class BranchResolver(private val appServer: AppServer) {
    /**
     * Resolve default `base` / `head` branches from the workspace's git info.
     * Returns `Pair(base, head)` when a suggested base is known, `null` otherwise.
     *
     * `head` falls back to `"HEAD"` when no suggested head is known.
     */
    suspend fun resolveBranches(): Pair<String, String>? {
        val info = appServer.loggerService.gitInfo()
        // Without a suggested base the result is null, even when a suggested head exists.
        val base = info.suggestedBase ?: return null
        return base to (info.suggestedHead ?: "HEAD")
    }
}
