package com.altatix.license

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Proves a request comes from the device that holds the private key the license was issued to:
 * an Ed25519 signature over the [purpose], the server's [nonce], a fresh [request] id and a hash
 * of the credential, so a proof is good for one action only.
 */
data class DeviceProof(
    val publicKey: String,
    val purpose: String,
    val nonce: String,
    val request: String,
    val signature: String,
) {
    companion object {
        private const val ALGORITHM = "Ed25519"
        private val random = SecureRandom()

        fun generate(): KeyPair = KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair()

        /** Unpadded URL-safe Base64, the text form of every key and proof. */
        fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun encodeKey(bytes: ByteArray): String = encode(bytes)

        fun encodePublicKey(bytes: ByteArray): String = encode(bytes)

        /** True when [publicKey] is an encoded Ed25519 public key. */
        fun isWellFormed(publicKey: String): Boolean = runCatching {
            KeyFactory.getInstance(ALGORITHM).generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKey)))
        }.isSuccess

        fun create(keyPair: KeyPair, token: String, purpose: String, nonce: String): DeviceProof {
            val request = encode(ByteArray(32).also(random::nextBytes))
            val signer = Signature.getInstance(ALGORITHM)
            signer.initSign(keyPair.private)
            signer.update(signedText(token, purpose, nonce, request).toByteArray())
            return DeviceProof(encode(keyPair.public.encoded), purpose, nonce, request, encode(signer.sign()))
        }

        /** What the signature covers; the account service rebuilds it to check a proof. */
        fun signedText(token: String, purpose: String, nonce: String, request: String): String {
            val tokenHash = encode(MessageDigest.getInstance("SHA-256").digest(token.toByteArray()))
            return "$purpose\n$nonce\n$request\n$tokenHash"
        }
    }
}
