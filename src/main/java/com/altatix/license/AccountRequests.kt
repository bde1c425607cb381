package com.altatix.license

import com.altatix.client.Json
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import java.security.MessageDigest
import java.util.Base64

// The bodies the account service takes and gives.

data class AppExchange(val code: String, val verifier: String, val state: String)

data class AppRenewal(val renewal: String)

data class DeviceChallenge(val publicKey: String)

data class DeviceNonce(val nonce: String)

data class DesktopOpenRequest(val launch: DesktopLaunch, val proof: DeviceProof)

data class DesktopFeatureRequest(val launch: DesktopLaunch, val clicks: List<DesktopFeatureClick>, val proof: DeviceProof) {
    companion object {
        fun action(launch: DesktopLaunch, clicks: List<DesktopFeatureClick>): String =
            "feature-clicks:${launch.id}:${clicks.joinToString(",") { it.id.toString() }}"
    }
}

/** The review scores as the UI shares them; the app passes them on without reading them. */
class ReviewScoreShare @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @get:JsonValue val values: Map<String, Any?>,
)

data class ReviewScoreRequest(val share: ReviewScoreShare, val proof: DeviceProof) {
    companion object {
        /** The purpose names a hash of the scores, so a proof is good for these scores only. */
        fun action(share: ReviewScoreShare): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(Json.write(share).toByteArray())
            return "review-scores:" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        }
    }
}
