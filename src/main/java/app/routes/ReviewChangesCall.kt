package app.routes

import com.altatix.findbugs.ReviewChanges
import java.nio.file.Path

/** Runs the review for a commit range and maps HttpException and IllegalArgumentException to an error message. */
class ReviewChangesCall(private val tools: FindBugsTools, private val repoPath: Path, private val base: String?, private val head: String?) {
    /**
     * Only both bounds missing returns the hint; a single missing bound still reaches forRange as
     * null.
     */
    suspend fun runReview(): Pair<ReviewChanges.Changes?, String?> = if (base == null && head == null)
        null to "Pass base and head for a commit-range diff, or run git status / git diff directly for uncommitted changes."
    else
        runCatching { ReviewChanges.collect(repoPath, base, head) }.fold({ it to null }, {
            // Any other failure, including coroutine cancellation, is rethrown.
            when (it) {
                is HttpException, is IllegalArgumentException -> null to it.message
                else -> throw it
            }
        })
}
