package app.routes

internal class ByteDecoder(private val appServer: AppServer) {
    /**
     * @return the content of [path] decoded as UTF-8 text,
     * or `null` if reading or decoding fails.
     */
    suspend fun decode(path: String): String? = try {
        // Invalid UTF-8 becomes replacement characters rather than an exception.
        appServer.workspaceManager.readFile(path).decodeToString()
    } catch (t: Throwable) {
        null
    }
}
