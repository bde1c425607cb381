package validation

/** The shape of the opaque credentials and nonces the account service hands out. */
object CredentialFormat {
    private val token = Regex("[A-Za-z0-9._~-]{16,4096}")

    fun tokenPattern(): Regex = token
}
