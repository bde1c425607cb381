/*
 * Forwards the EvidenceRequest to getRetryPolicy's fetchLinkEvidence and returns that LinkEvidence
 * list with no filtering or reordering here.
 */
package app.routes

import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence

internal class EvidenceLinkFetcher(
    private val server: AppServer,
) {
    suspend fun invokeTyped(request: EvidenceRequest): List<LinkEvidence> =
        server.getRetryPolicy().fetchLinkEvidence(request)
}
