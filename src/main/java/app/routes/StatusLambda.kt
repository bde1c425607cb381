package app.routes

import com.altatix.cli.review.ReviewEvidence
import com.altatix.codereview.github.GitHubClient

/**
 * Delegates directly to checkStatus; owner and repo are passed through unchanged.
 */
internal suspend fun runSuspend(evidence: ReviewEvidence, owner: String, repo: String): GitHubClient.StatusAbility = evidence.checkStatus(owner, repo)
