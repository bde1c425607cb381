package app.routes

/**
 * Loads, for one workspace and base, the changed lines grouped per file.
 *
 * Best-effort: when `loadReview`/`changedFiles` throw [WorkspaceApiException], the result is an
 * empty map instead of a failure.
 */
class ChangedLinesLoader(private val appServer: AppServer) {

    suspend operator fun invoke(workspace: String, base: String): Map<String, Set<Int>> = try {
        val fetcher = GitClient(appServer.workspaceManager, appServer.networkService)
        // The review is fetched first because changedFiles takes it as an argument.
        val review = fetcher.loadReview(workspace, base).review()
        val diff = fetcher.changedFiles(workspace, base, review)
        appServer.groupByKey(diff.values)
    } catch (_: WorkspaceApiException) {
        emptyMap()
    }
}
