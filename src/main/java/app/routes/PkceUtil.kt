package app.routes

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** Proof Key for Code Exchange (RFC 7636, S256) for the browser sign-in. */
object PkceUtil {
    private val random = SecureRandom()
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val code = Regex("[A-Za-z0-9._~-]{16,2048}")

    /** 32 random bytes: 43 characters of the unreserved set. */
    fun newVerifier(): String = encoder.encodeToString(ByteArray(32).also(random::nextBytes))

    fun challengeFor(verifier: String): String =
        encoder.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /** The shape of the one-time code the sign-in page hands back. */
    fun codePattern(): Regex = code
}
