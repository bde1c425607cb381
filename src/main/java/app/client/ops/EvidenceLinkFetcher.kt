/*
 * Hands an evidence request to the owner's evidence service and returns its link evidence as
 * given.
 */
package app.client.ops

import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence

class EvidenceLinkFetcher(private val owner: ReviewController) {
    suspend fun start(req: EvidenceRequest): List<LinkEvidence> =
        owner.evidenceService().fetch(req)
}
