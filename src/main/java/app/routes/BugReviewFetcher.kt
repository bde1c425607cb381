/*
 * Passes reviewId and itemId to the server's bug-review service, returning its
 * ReviewCanvasResponse unchanged.
 */
package app.routes

import com.altatix.client.response.ReviewCanvasResponse

internal class BugReviewFetcher(
    private val server: AppServer,
) {
    suspend fun invokeTyped(reviewId: String, itemId: String): ReviewCanvasResponse =
        server.getBugReview().fetchReviewCanvas(reviewId, itemId)
}
