/*
 * Fetches the review canvas for one id in a workspace by delegating to the owner's bugReview
 * service.
 */
package app.client.ops

import com.altatix.client.response.ReviewCanvasResponse

class ReviewCanvasFetcher(private val owner: ReviewController) {
    suspend fun start(workspace: String, id: String): ReviewCanvasResponse =
        owner.bugReview().fetchCanvas(workspace, id)
}
