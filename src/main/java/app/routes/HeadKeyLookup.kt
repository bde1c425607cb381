package app.routes

import com.altatix.bugreview.DefaultBugReview

internal class HeadKeyLookup(private val server: AppServer) {

    // Cache key for the review: its ref plus the head revision. Null when the head has no
    // revision or the fetch fails.
    suspend fun startWithArgs(owner: String, name: String): DefaultBugReview.Key? = try {
        val client = ReviewFetcher(server.workspaceManager, server.networkService)
        val review = client.fetchReview(owner, name)
        // A head without a sha yields no key at all, not a key without a revision.
        val head = review.response.head.sha ?: return null
        DefaultBugReview.Key(review.ref, head)
    } catch (_: ApiException2) {
        null
    }
}
