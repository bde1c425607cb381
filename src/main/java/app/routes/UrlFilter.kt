package app.routes

import java.net.URI

/**
 * Which addresses the app opens in a browser or calls over HTTP: http(s) with a host. Anything
 * else (file:, javascript:, data:, a bare path) could reach the machine's own files or scripts.
 */
object UrlFilter {
    /** [url] as given when it passes; else a 400 naming what is wrong with it. */
    fun validate(url: String): String {
        val uri = runCatching { URI(url.trim()) }.getOrNull()
            ?: throw RunException(400, "$url is not an address.")
        if (uri.scheme?.lowercase() !in setOf("http", "https")) throw RunException(400, "$url is not an http(s) address.")
        if (uri.host.isNullOrBlank()) throw RunException(400, "$url names no host.")
        return url
    }

    /** The same check as a predicate: what the live browser screens let through. */
    fun isAllowed(url: String): Boolean = runCatching { validate(url) }.isSuccess
}
