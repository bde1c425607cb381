package app.routes

import com.altatix.client.Json
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Reads the keys of the license and checks the signed subscription check the account service
 * returns: `<payload>.<signature>`, both unpadded URL-safe Base64, the payload a JSON object
 * `{iat, exp, nonce, device}` signed with Ed25519 by the license key.
 */
object LicenseVerifier {
    private const val ALGORITHM = "Ed25519"

    /** When the verified check was issued and when it expires, in epoch seconds. */
    data class Claims(val issuedAt: Long, val expiresAt: Long)

    /** A PEM block or bare Base64 of an X.509 Ed25519 public key. */
    fun parsePublicKey(text: String): PublicKey {
        val base64 = text.lines().filterNot { it.startsWith("-----") }.joinToString("").filterNot(Char::isWhitespace)
        val bytes = runCatching { Base64.getDecoder().decode(base64) }.getOrElse { Base64.getUrlDecoder().decode(base64) }
        return KeyFactory.getInstance(ALGORITHM).generatePublic(X509EncodedKeySpec(bytes))
    }

    fun decodePublicKey(encoded: String): PublicKey =
        KeyFactory.getInstance(ALGORITHM).generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(encoded)))

    fun decodePrivateKey(encoded: String?): PrivateKey {
        requireNotNull(encoded) { "No private key is stored for this license." }
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(PKCS8EncodedKeySpec(Base64.getUrlDecoder().decode(encoded)))
    }

    /**
     * The claims of [token] when it is signed by [key], answers [nonce] for [devicePublicKey], and
     * its lifetime holds now within [maxSkewSec]; null otherwise.
     */
    fun verifyClaims(token: String, key: PublicKey, nonce: String, devicePublicKey: String, maxSkewSec: Long): Claims? {
        val parts = token.split('.')
        if (parts.size != 2) return null
        return runCatching {
            val verifier = Signature.getInstance(ALGORITHM)
            verifier.initVerify(key)
            verifier.update(parts[0].toByteArray())
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[1]))) return null
            val claims = Json.mapper.readTree(Base64.getUrlDecoder().decode(parts[0]))
            val issuedAt = claims.path("iat").asLong(0)
            val expiresAt = claims.path("exp").asLong(0)
            val now = System.currentTimeMillis() / 1000
            val fits = claims.path("nonce").asString("") == nonce &&
                claims.path("device").asString("") == devicePublicKey &&
                issuedAt > 0 && expiresAt > issuedAt &&
                issuedAt <= now + maxSkewSec && expiresAt > now - maxSkewSec
            if (fits) Claims(issuedAt, expiresAt) else null
        }.getOrNull()
    }
}
