/*
 * Fetches link evidence for a request through the server's retry policy and returns that list
 * unchanged.
 */
package app.routes

import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence

class EvidenceRoute(private val appServer: AppServer) {
    suspend fun evidence(request: EvidenceRequest): List<LinkEvidence> =
        appServer.retryPolicy.fetchEvidence(request)
}
