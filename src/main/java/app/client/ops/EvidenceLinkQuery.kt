/*
 * Sends an evidence request to the owner's evidence service, the same call EvidenceLinkFetcher
 * makes, and returns its result.
 */
package app.client.ops

import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence

class EvidenceLinkQuery(private val owner: ReviewController) {
    suspend fun start(req: EvidenceRequest): List<LinkEvidence> =
        owner.evidenceService().fetch(req)
}
