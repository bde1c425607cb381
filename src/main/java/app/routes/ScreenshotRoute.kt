package app.routes

import io.ktor.http.Parameters
import io.ktor.server.routing.Route
import io.ktor.websocket.CloseReason
import java.net.URI

/**
 * Streams a live browser screen over a websocket. Only http/https URLs that
 * carry a host are accepted, both for the first page and for later navigation.
 */
class ScreenshotRoute(
    private val browserFactory: () -> BrowserSession = { BrowserSession() },
) {
    fun registerRoute(route: Route) {
        route.webSocket("/api/websearch/screen", LiveCommandRouter.outboxPolicy) {
            // A missing or rejected url closes the socket before any browser is created, so this
            // path has nothing to clean up.
            val url = call.request.queryParameters["url"]?.takeIf(UrlValidator::isAllowedUrl)
            if (url == null) {
                close(CloseReason.Codes.CANNOT_ACCEPT, "That is not a web address.")
                return@webSocket
            }
            // Each connection gets its own session from the factory, and every later exit path
            // closes it.
            val browser = browserFactory()
            val viewport = LiveCommandRouter.viewport(
                call.request.queryParameters["width"],
                call.request.queryParameters["height"],
            )
            // A missing or unparseable scale becomes 1.0, and any value is clamped to 1.0..2.0, so
            // "3" yields 2.0 and "0.5" yields 1.0.
            val scale =
                (call.request.queryParameters["scale"]?.toDoubleOrNull() ?: 1.0).coerceIn(1.0..2.0)
            try {
                browser.open(url, viewport, scale)
            } catch (failure: BrowserStartException) {
                // The session is closed here because the finally below only guards runSession; the
                // reason text is cut to 120 characters.
                browser.close()
                close(
                    CloseReason.Codes.CANNOT_ACCEPT,
                    (failure.message ?: "Chrome could not start.").take(120),
                )
                return@webSocket
            }
            try {
                // The same validator is handed on, so runSession can check later urls against the
                // rule used for the first one.
                LiveCommandRouter.runSession(this, browser, UrlValidator::isAllowedUrl)
            } finally {
                // Shutdown failures are ignored so the browser is always closed.
                runCatching { browser.awaitClosed() }
                browser.close()
            }
        }
    }

    companion object UrlValidator {
        fun isAllowedUrl(url: String): Boolean {
            // A string that URI cannot parse counts as not allowed instead of throwing.
            val parsed = runCatching { URI(url) }.getOrNull() ?: return false
            val scheme = parsed.scheme?.lowercase()
            return scheme in setOf("http", "https") && !parsed.host.isNullOrBlank()
        }
    }
}
