package app.routes

import com.altatix.client.response.ReviewCasesResponse
import com.altatix.client.response.ReviewDiffResponse
import com.altatix.findbugs.ReviewChanges
import com.altatix.impact.ImpactManager
import com.altatix.workspace.SourceFiles
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The git review of the open folder: the change from [base] to head, or the working tree against
 * HEAD; the tests it touches or reaches through the index; and its diff. The change is the one the
 * CLI's `find-bugs changes` reads.
 */
class GitReviewService(private val workspace: CallChainFetcher, private val impact: ImpactManager) {

    private fun root(): Path = workspace.root() ?: throw HttpStatusException(409, "Open a folder first.")

    suspend fun review(base: String?, head: String?): ReviewChanges.Changes = ReviewChanges.collect(root(), base, head)

    /** The tests among the changed functions ([ReviewCasesResponse.touched]) and among their callers ([ReviewCasesResponse.affected]). */
    suspend fun cases(base: String?, head: String?): ReviewCasesResponse {
        val change = review(base, head)
        val found = impact.rangeImpact(change.base, change.head ?: ImpactManager.WORKTREE)
            ?: throw HttpStatusException(409, "Git cannot compare ${change.base} with ${change.head ?: "the working tree"}.")
        val (touched, affected) = found.impact.tests.partition { it.hops == 0 }
        return ReviewCasesResponse(change.base, change.head, found.changedFiles, touched, affected)
    }

    /**
     * `git diff` from [base] (HEAD when blank) to [head] (the working tree when blank), of [path]
     * (the whole change when blank) and [basePath], its name on the base side when it was renamed.
     */
    suspend fun diff(base: String, head: String, path: String, basePath: String?): ReviewDiffResponse {
        val root = root()
        // Both ends compare from where they part, as the review's change does.
        val range = if (head.isBlank()) listOf(base.ifBlank { "HEAD" }) else listOf("${base.ifBlank { "HEAD" }}...$head")
        val paths = listOfNotNull(basePath, path.ifBlank { null })
        val text = runInterruptible(Dispatchers.IO) {
            SourceFiles.git(root, "-c", "core.quotepath=off", "diff", "--no-color", "--no-ext-diff", "-M", *range.toTypedArray(), "--", *paths.toTypedArray())
        } ?: throw IllegalArgumentException("Git cannot compare ${range.first()}${if (head.isBlank()) " with the working tree" else ""}.")
        return ReviewDiffResponse(path, basePath, text)
    }
}
