package app.routes

import com.altatix.client.response.ReviewResponse

internal class ReviewMapLoader(private val server: AppServer) {

    // Fetches the review, then builds the test map from its response with the same client.
    suspend fun startWithArgs(owner: String, name: String): Map<String, TestEntry> {
        val client = ReviewFetcher(server.workspaceManager, server.networkService)
        // Only the response is kept; the ref from this fetch is not used.
        val review: ReviewResponse = client.fetchReview(owner, name).response
        return client.mapTests(owner, name, review)
    }
}
