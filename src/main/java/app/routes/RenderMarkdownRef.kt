package app.routes

import com.altatix.cli.review.ReviewEvidence
import com.altatix.codereview.draft.evidence.EvidenceMarkdown

// Bound reference to [ReviewEvidence.renderMarkdown].
internal class RenderMarkdownRef(
    private val receiver: ReviewEvidence,
) {
    /**
     * Forwards the three arguments unchanged and in order, adding nothing.
     */
    suspend operator fun invoke(
        w: String,
        d: String,
        c: EvidenceMarkdown.Choice,
    ): String = receiver.renderMarkdown(w, d, c)
}
