package app.routes

import io.ktor.server.routing.Route
import io.ktor.websocket.CloseReason
import kotlin.text.Regex

/**
 * `/api/demo/live/screen`: captures the requested URL for each new connection and streams its frames
 * over the socket. The capture is released when streaming ends.
 */
class ScreenRoutes(private val service: FileStore) {
    fun installLiveScreenRoute(route: Route) {
        route.installWebSocketRoute("/api/demo/live/screen", policy = LiveCommandRouter.outboxPolicy) {
            val q = call.request.queryParameters
            val broadcast = try {
                // A missing url becomes an empty string; whether that is acceptable is left to
                // capture.
                val url = q["url"] ?: ""
                val viewport = LiveCommandRouter.viewport(q["width"], q["height"])
                // A missing or non-numeric scale falls back to 1.0.
                val scale = q["scale"]?.toDoubleOrNull() ?: 1.0
                service.capture(url, viewport, scale)
            } catch (e: FfmpegException) {
                // Reason clipped to 120 chars so it fits in a close frame.
                close(CloseReason.Codes.CANNOT_ACCEPT, e.message.orEmpty().take(120))
                // Nothing was captured, so there is nothing to release.
                return@installWebSocketRoute
            } catch (e: IllegalArgumentException) {
                // Rejected arguments are reported the same way.
                close(CloseReason.Codes.CANNOT_ACCEPT, e.message.orEmpty().take(120))
                return@installWebSocketRoute
            }
            try {
                LiveCommandRouter.streamFrames(this, broadcast.frames) { localhostOriginPattern.containsMatchIn(it) }
            } finally {
                // Runs even if streaming throws or the socket closes, so every successful capture
                // is released.
                service.release(broadcast)
            }
        }
    }

    private companion object {
        /** Matches http(s) URLs on the local machine (localhost, 127.0.0.1 or [::1]). */
        val localhostOriginPattern = Regex("^https?://(localhost|127\\.0\\.0\\.1|\\[::1])(:\\d+)?(/|$)")
    }
}
