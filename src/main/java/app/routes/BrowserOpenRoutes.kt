/*
 * Accepts a POST whose body carries a url, parses it and accepts only an absolute http or https
 * address with a host, no user info and at most 4096 characters; anything else is a 400. An
 * accepted address goes to an injectable opener, by default the companion's openUri, which starts
 * the platform's default handler as a separate process. Any exception from the opener becomes a
 * 502, and success echoes the parsed address back.
 */
package app.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class BrowserOpenRoutes(private val opener: suspend (URI) -> Unit = Companion::openUri) {

    fun registerRoutes(route: Route) {
        route.post("/api/browser/open") {
            val body = ResponseWriter.receiveBody(call, maxBytes = 8_192)
            val rawUrl = body["url"]?.asString().orEmpty()
            // runCatching turns a URISyntaxException into null, so malformed text reaches the 400
            // branch instead of escaping as a server error.
            val uri = rawUrl.runCatching { URI(this) }.getOrNull()
            // Lowercased so that "HTTPS" still matches the allowed set.
            val scheme = uri?.scheme?.lowercase()
            // Only absolute http(s) addresses with a host and no credentials are accepted.
            if (uri == null || scheme == null || scheme !in allowedSchemes || uri.host.isNullOrBlank() || uri.userInfo != null || rawUrl.length > 4_096) {
                throw HttpException(400, "Only an http or https address can be opened.")
            }
            try {
                opener(uri)
            } catch (cause: Exception) {
                // The opener's own message is exposed to the caller; a null message becomes "no
                // opener".
                throw HttpException(502, "The system could not open that address: ${cause.message ?: "no opener"}")
            }
            ResponseWriter.respondJson(call, mapOf("opened" to uri.toString()))
        }
    }

    companion object {
        val allowedSchemes = setOf("http", "https")

        // Opens the address with the platform's default handler.
        suspend fun openUri(uri: URI) {
            // A missing property becomes an empty string, which matches neither branch and falls
            // through to xdg-open; for example "Mac OS X" lowercases to "mac os x" and selects
            // open.
            val os = (System.getProperty("os.name") ?: "").lowercase()
            val command = when {
                os.contains("mac") -> listOf("open", uri.toString())
                os.contains("win") -> listOf("rundll32", "url.dll,FileProtocolHandler", uri.toString())
                else -> listOf("xdg-open", uri.toString())
            }
            // Only starts the process and does not wait for it, so the handler's exit status is
            // never seen; a start failure such as a missing command throws and the route reports
            // it as 502.
            runInterruptible(Dispatchers.IO) {
                ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start()
            }
        }
    }
}
