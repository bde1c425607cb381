/*
 * Returns the fetched head commit sha, "WORKTREE" when the head has none, or null when capture
 * fails.
 */
package o

suspend fun AppState.headShaOrWorktree(owner: String, name: String): String? =
    try {
        val result = ReviewRunner(assetLoader, reviewSettings).fetch(owner, name)
        result.response().head.sha ?: "WORKTREE"
    } catch (e: CaptureException) {
        null
    }
