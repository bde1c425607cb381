/*
 * Gathers link evidence for a request through the retry policy's gatherEvidence call.
 */
package app.routes

import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence

suspend fun AppServer.findLinkEvidence(evidenceRequest: EvidenceRequest): List<LinkEvidence> {
    return getRetryPolicy().gatherEvidence(evidenceRequest)
}
