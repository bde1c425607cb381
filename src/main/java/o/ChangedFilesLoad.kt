/*
 * Lists a repository's changed files from its fetched review response, skipping hidden paths, and
 * returns null when capture fails.
 */
package o

suspend fun AppState.changedFiles(
    owner: String,
    name: String,
): List<ChangedFile>? =
    try {
        val runner = ReviewRunner(assetLoader, reviewSettings)
        val response = runner.fetch(owner, name).response()
        runner
            .changedFilesFor(owner, name, response)
            .values
            .filter { !ReviewFilter.isHidden(it.filePath()) }
    } catch (e: CaptureException) {
        null
    }
