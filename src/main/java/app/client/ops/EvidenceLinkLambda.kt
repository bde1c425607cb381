/*
 * Passes an evidence request to the controller's evidence service and returns the link evidence it
 * collects.
 */
package app.client.ops

import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence

class EvidenceLinkLambda(
    private val reviewController: ReviewController
) {
    suspend fun collectLinks(input: EvidenceRequest): List<LinkEvidence> =
        reviewController.evidenceService.collectLinks(input)
}
