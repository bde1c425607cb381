package com.altatix.cli.license

/**
 * The license this install holds: its public key, and the renewal and account, which may be absent.
 */
data class InstalledLicense(
    val publicKey: String = "",
    val renewal: String? = null,
    val account: String? = null,
)
