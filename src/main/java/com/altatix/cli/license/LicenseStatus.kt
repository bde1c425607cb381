package com.altatix.cli.license

/** What the app needs to show the state of the paid features. */
data class LicenseStatus(
    val enforced: Boolean,
    val valid: Boolean,
    val message: String,
    val development: Boolean,
    val canLogin: Boolean,
    val expiresAt: Long? = null,
    val firstSignIn: Boolean = false,
    val email: String? = null,
    val name: String? = null,
    val picture: String? = null,
    val desktopUsage: Boolean = false,
)
