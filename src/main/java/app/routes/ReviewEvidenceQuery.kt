/*
 * Suspends while AppServer.loadEvidence turns two strings, kept in order, into a
 * ReviewEvidence.RepoBranch value.
 */
package app.routes

import com.altatix.cli.review.ReviewEvidence

internal class ReviewEvidenceQuery(
    private val receiver: AppServer,
) {
    suspend fun fetchReviewEvidence(
        first: String,
        second: String,
    ): ReviewEvidence.RepoBranch = receiver.loadEvidence(first, second)
}
