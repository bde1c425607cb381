/*
 * Talks to a configured account page by posting JSON over one lazily built HttpClient.
 * exchangeForRenewal turns a sign-in code into a renewal credential. Every signed call first posts
 * the device's public key to "challenge", reads a nonce from the reply, builds a DeviceProof over
 * that nonce and only then posts the real request. onGrant is asked after the proof is built and
 * before the final post, so a refusal sends nothing further. Factory.create checks the page URI
 * before any instance is made.
 */
package com.altatix.cli.license

import com.altatix.client.Json
import com.altatix.license.AppExchange
import com.altatix.license.AppRenewal
import com.altatix.license.DesktopFeatureClick
import com.altatix.license.DesktopFeatureRequest
import com.altatix.license.DesktopLaunch
import com.altatix.license.DesktopOpenRequest
import com.altatix.license.DeviceChallenge
import com.altatix.license.DeviceNonce
import com.altatix.license.DeviceProof
import com.altatix.license.ReviewScoreRequest
import com.altatix.license.ReviewScoreShare
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyPair
import java.time.Duration
import validation.CredentialFormat

/** Exchanges a browser sign-in for a renewal credential and renews its device proof. */
class LicenseAccount(val page: URI) {
    /**
     * The client is built on first use only; its 5-second connect timeout is separate from the
     * 8-second per-request timeout set in post.
     */
    private val clientLazy: Lazy<HttpClient> = lazy {
        HttpClient
            .newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build()
    }
    private val client: HttpClient get() = clientLazy.value

    fun exchangeForRenewal(
        code: String,
        verifier: String,
        state: String,
    ): String {
        val response = post("exchange", Json.write(AppExchange(code, verifier, state)))
        // Any status other than 200 throws IllegalArgumentException before the body is parsed.
        require(response.statusCode() == 200) { "Sign-in could not finish. Start again from the app." }
        // A credential of another shape must not become a stored license.
        val renewal = Json.mapper.readValue(response.body(), AppRenewal::class.java).renewal
        require(CredentialFormat.tokenPattern().matches(renewal)) {
            "The account service returned an invalid renewal credential."
        }
        return renewal
    }

    fun renew(
        token: String,
        keyPair: KeyPair,
    ): Check {
        // If the challenge fails, its response is returned with the default empty nonce and
        // nothing is renewed.
        val response = requestChallenge(token, keyPair)
        if (response.statusCode() != 200) return Check(response)
        val nonce = readNonce(response)
        val proof = DeviceProof.create(keyPair, token, "renew", nonce)
        val body = Json.write(proof)
        // The grant header asks for 86400 seconds, which is 24 hours.
        val result = post("renew", body, token, mapOf("X-Wtfcode-Grant-Seconds" to "86400"))
        // On success the Check holds the renew response together with proof.request.
        return Check(
            result,
            proof.request
        )
    }

    fun sendAppOpen(
        token: String,
        keyPair: KeyPair,
        launch: DesktopLaunch,
        onGrant: () -> Boolean,
    ): Boolean {
        return sendSigned(
            token,
            keyPair,
            "app-open",
            launch.action(),
            onGrant,
            { proof -> Json.write(DesktopOpenRequest(launch, proof)) }
        )
    }

    fun sendFeatureClicks(
        token: String,
        keyPair: KeyPair,
        launch: DesktopLaunch,
        clicks: List<com.altatix.license.DesktopFeatureClick>,
        onGrant: () -> Boolean,
    ): Boolean {
        // The purpose is built from both the launch and the clicks, so the proof covers that exact
        // list.
        val purpose = DesktopFeatureRequest.action(launch, clicks)
        return sendSigned(token, keyPair, "feature-clicks", purpose, onGrant, { proof ->
            Json.write(DesktopFeatureRequest(launch, clicks, proof))
        })
    }

    fun sendReviewScore(
        token: String,
        keyPair: KeyPair,
        share: ReviewScoreShare,
        onGrant: () -> Boolean,
    ): Int? {
        // Returns the challenge status on failure, null when onGrant refuses, and otherwise the
        // status of the review post.
        val challenge = requestChallenge(token, keyPair)
        if (challenge.statusCode() != 200) return challenge.statusCode()
        val nonce = readNonce(challenge)
        val proof = DeviceProof.create(keyPair, token, ReviewScoreRequest.action(share), nonce)
        if (!onGrant()) return null
        // The leading slash makes post use this path as given instead of placing it under
        // /api/license/.
        val result = post("/api/review-scores", Json.write(ReviewScoreRequest(share, proof)), token)
        return result.statusCode()
    }

    /**
     * Returns false only when the final status, from either the challenge or the post, is 429 or
     * at least 500. For example, a challenge answered 503 gives false, while a post answered 404
     * gives true.
     */
    private fun sendSigned(
        token: String,
        keyPair: KeyPair,
        route: String,
        purpose: String,
        onGrant: () -> Boolean,
        body: (DeviceProof) -> String,
    ): Boolean {
        val response = requestChallenge(token, keyPair)
        val status =
            if (response.statusCode() != 200) {
                response.statusCode()
            } else {
                val proof = DeviceProof.create(keyPair, token, purpose, readNonce(response))
                // A refused grant returns true at once, so the retry rule below is never applied.
                if (!onGrant()) return true
                post(route, body(proof), token).statusCode()
            }
        return status != 429 && status < 500
    }

    private fun requestChallenge(
        token: String,
        keyPair: KeyPair,
    ): HttpResponse<String> {
        val challenge = DeviceChallenge(DeviceProof.encodeKey(keyPair.public.encoded))
        return post(
            "challenge",
            Json.write(challenge),
            token
        )
    }

    /**
     * A nonce that does not match the credential token pattern is rejected with IOException.
     */
    private fun readNonce(response: HttpResponse<String>): String =
        Json.mapper.readValue(response.body(), DeviceNonce::class.java).nonce
            .takeIf { CredentialFormat.tokenPattern().matches(it) } ?: throw IOException("Invalid server challenge")

    private fun post(
        path: String,
        body: String = "",
        bearer: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponse<String> {
        // For example, "renew" becomes /api/license/renew, resolved against the page. Because the
        // path is absolute, it replaces any path the page has.
        val target = if (path.startsWith("/")) path else "/api/license/$path"
        val request =
            HttpRequest
                .newBuilder(page.resolve(target))
                .timeout(Duration.ofSeconds(8))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
        // With no bearer, the Authorization header is left out. Extra headers are added after it.
        bearer?.let { request.header("Authorization", "Bearer $it") }
        headers.forEach { (name, value) -> request.header(name, value) }
        // The send blocks until the response arrives. Send failures such as IOException propagate
        // to the caller.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    data class Check(
        val response: HttpResponse<String>,
        val nonce: String = ""
    )


    companion object Factory {
        /** Null when sign-in is not configured; a configured page must be safe and absolute. */
        fun create(
            value: String?,
            allowHttpLocal: Boolean,
        ): LicenseAccount? {
            value ?: return null
            val page =
                URI(value).also {
                    val local =
                        allowHttpLocal && it.scheme == "http" &&
                            (it.host == "localhost" || it.host == "127.0.0.1")
                    val https = it.scheme == "https" || local
                    val safe =
                        https &&
                            !it.host.isNullOrBlank() &&
                            it.userInfo == null &&
                            it.query == null &&
                            it.fragment == null
                    require(safe) {
                        "The account page needs an HTTPS URL (localhost is supported in development)."
                    }
                }
            return LicenseAccount(page)
        }
    }
}
