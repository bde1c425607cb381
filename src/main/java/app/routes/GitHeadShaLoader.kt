/*
 * Returns the fetched review's head SHA for owner/repo, "WORKTREE" when that SHA is null, and null
 * when fetching throws ReviewFetchException.
 */
package app.routes

suspend fun AppServer.loadGitHeadSha(owner: String, repo: String): String? {
    return try {
        ReviewFetcher(
            getWorkspaceManager(),
            getNetworkService()
        ).fetch(owner, repo).details().head.sha ?: "WORKTREE"
    } catch (e: ReviewFetchException) {
        null
    }
}
