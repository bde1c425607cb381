/*
 * Exposes evidence posting as a callable: the request, nullable agent tab label and agent items
 * pass unchanged to the evidence object, and its result is returned.
 */
package app.routes

import com.altatix.cli.review.ReviewEvidence
import com.altatix.client.request.PostReviewRequest
import com.altatix.codereview.github.EvidenceBranch

class PostReviewFunction(private val evidence: ReviewEvidence) {
    suspend operator fun invoke(
        request: PostReviewRequest,
        agentTabLabel: String?,
        agentItems: List<EvidenceBranch.Item>,
    ): EvidenceBranch.Result =
        evidence.postEvidence(request, agentTabLabel, agentItems)
}
