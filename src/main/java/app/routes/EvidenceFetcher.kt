/*
 * Hands the EvidenceRequest to the object getRetryPolicy returns and passes back its LinkEvidence
 * list unchanged.
 */
package app.routes

import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence

internal class EvidenceFetcher(
    private val server: AppServer,
) {
    suspend fun invokeTyped(request: EvidenceRequest): List<LinkEvidence> =
        server.getRetryPolicy().fetchLinkEvidence(request)
}
