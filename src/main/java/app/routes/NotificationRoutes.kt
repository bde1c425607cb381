/*
 * Exposes listing, mark-read and clear as HTTP routes, each passing request data to the shared
 * source and responding with its result.
 */
package app.routes

import com.altatix.client.request.NotificationReadRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * `/api/notifications` — list, mark-read, and clear notifications through the
 * given [source].
 */
class NotificationRoutes(private val source: NotificationSource) {
    fun Route.registerRoutes() {
        get("/api/notifications") {
            // A non-numeric limit falls back to 50; zero or negative numbers reach the source
            // unchanged.
            val limit = call.queryParam("limit").toIntOrNull() ?: 50
            call.respond(source.list(limit))
        }

        post("/api/notifications/read") {
            val request = call.receive(NotificationReadRequest::class.java, 20_000)
            // The received ids are forwarded to markRead as they are, without filtering.
            call.respond(source.markRead(request.ids))
        }

        post("/api/notifications/clear") {
            call.respond(source.clear())
        }
    }
}
