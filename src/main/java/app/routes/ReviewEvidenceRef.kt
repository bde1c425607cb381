/*
 * Wraps a ReviewEvidence and forwards the pr, tag and file list to its collectBranches, returning
 * the resulting branch entries.
 */
package app.routes

import com.altatix.cli.review.ReviewEvidence
import com.altatix.codereview.github.EvidenceBranch

class ReviewEvidenceRef(private val evidence: ReviewEvidence) {
    suspend fun collectBranches(
        pr: String,
        tag: String,
        files: List<String>
    ): List<EvidenceBranch.Entry> =
        evidence.collectBranches(pr, tag, files)
}
