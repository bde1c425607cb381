package app.routes

import io.ktor.server.routing.Route
import io.ktor.websocket.CloseReason
import java.net.URI
import java.util.Locale

/**
 * The live-screenshot websocket at `/api/codemap/website/screen`.
 *
 * Opens a browser session on the repository's configured website and hands the socket
 * to [LiveCommandRouter], which is given a check that accepts only origins on that
 * website's host or one of its subdomains.
 */
class ScreenshotRoutes(
    private val repository: CodemapService,
    private val browserSupplier: () -> BrowserSession = { BrowserSession() },
) {
    fun install(route: Route) {
        route.webSocket(
            "/api/codemap/website/screen",
            outboxPolicy = LiveCommandRouter.outboxPolicy,
        ) {
            // A missing or unparseable scale gives 1.0, and other values are clamped, so 3 becomes
            // 2.0.
            val scale =
                call.request.queryParameters["scale"]?.toDoubleOrNull()?.coerceIn(1.0, 2.0) ?: 1.0
            val website =
                runCatching { repository.overview().brand.website }.getOrNull()
                    ?: return@webSocket close(
                        CloseReason.Codes.CANNOT_ACCEPT,
                        "This repository names no website.",
                    )

            val browser = browserSupplier()
            try {
                browser.open(
                    website,
                    LiveCommandRouter.viewport(
                        call.request.queryParameters["width"],
                        call.request.queryParameters["height"],
                    ),
                    scale,
                )
            } catch (failed: BrowserStartException) {
                // The finally below is not reached when start fails, so the browser is closed
                // here. Close frames carry only a short reason, hence the 120-character cap.
                browser.close()
                return@webSocket close(
                    CloseReason.Codes.CANNOT_ACCEPT,
                    (failed.message ?: "Chrome could not start.").take(120),
                )
            }

            try {
                LiveCommandRouter.runSession(
                    this,
                    browser,
                ) { origin -> matchesOrigin(origin, website) }
            } finally {
                // A failure while waiting is swallowed so that close still runs.
                runCatching { browser.awaitClosed() }
                browser.close()
            }
        }
    }

    companion object {
        /**
         * Whether `origin` names `website`'s host or one of its subdomains, reached over
         * http or https. An unparseable origin or website never matches.
         */
        fun matchesOrigin(
            origin: String,
            website: String,
        ): Boolean {
            val from = runCatching { URI(origin) }.getOrNull() ?: return false
            // A website without a scheme, such as example.com, parses with no host, so no origin
            // matches it.
            val host = runCatching { URI(website).host }.getOrNull()?.lowercase(Locale.ROOT) ?: return false
            val originHost = from.host?.lowercase(Locale.ROOT) ?: return false
            // The leading dot stops lookalike hosts: for website host example.com, app.example.com
            // matches but badexample.com does not.
            return from.scheme in setOf("http", "https") &&
                (originHost == host || originHost.endsWith(".$host"))
        }
    }
}
