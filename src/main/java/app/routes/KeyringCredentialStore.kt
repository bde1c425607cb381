/*
 * Keeps a key pair in the operating system credential store. saveKeyPair stores the encoded
 * private key as the password, under an account equal to the encoded public key. loadKeyPair
 * rebuilds the pair from that same account string. Each call opens and closes its own Keyring
 * through withKeyring, which turns any failure into an IOException.
 */
package app.routes

import com.altatix.license.DeviceProof
import com.github.javakeyring.Keyring
import java.io.IOException
import java.security.KeyPair

/** Stores the machine key pair in the operating system's credential store. */
object KeyringCredentialStore : KeyPairStore {

    override fun saveKeyPair(keyPair: KeyPair) = withKeyring { keyring ->
        val account = DeviceProof.encode(keyPair.public.encoded)
        keyring.setPassword(SERVICE, account, DeviceProof.encode(keyPair.private.encoded))
    }

    override fun loadKeyPair(account: String): KeyPair? = withKeyring { keyring ->
        val publicKey = LicenseVerifier.decodePublicKey(account)
        val privateKey = LicenseVerifier.decodePrivateKey(keyring.getPassword(SERVICE, account))
        KeyPair(publicKey, privateKey)
    }

    private fun <T> withKeyring(block: (Keyring) -> T): T = try {
        // use closes the keyring even when block throws, before the catch clauses run.
        Keyring.create().use { keyring -> block(keyring) }
    } catch (error: LinkageError) {
        // A missing or broken native credential-store binding fails with a LinkageError.
        throw IOException("The operating system credential store is unavailable.", error)
    } catch (error: Exception) {
        throw IOException("Unlock the operating system credential store or sign in again.", error)
    }

    private const val SERVICE = "dev.wtfcode.desktop"
}
