/*
 * Lets callers render evidence markdown by invoking one held ReviewEvidence like a function.
 */
package app.routes

import com.altatix.cli.review.ReviewEvidence
import com.altatix.codereview.draft.evidence.EvidenceMarkdown

// Bound reference to [ReviewEvidence.render].
internal class RenderMarkdownRef(
    private val receiver: ReviewEvidence,
) {
    /**
     * Passes the arguments unchanged to the receiver.
     */
    suspend operator fun invoke(
        owner: String,
        repo: String,
        choice: EvidenceMarkdown.Choice,
    ): String = receiver.render(owner, repo, choice)
}
