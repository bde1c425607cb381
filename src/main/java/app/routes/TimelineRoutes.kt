/*
 * Maps the timeline HTTP routes onto the service, turning query parameters into its arguments, and
 * streams live writings over a WebSocket whose outbound queue is bounded by one policy shared by
 * all connections.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.coroutines.flow.map

class TimelineRoutes(private val service: TimelineService) {

    fun registerRoutes(route: Route) {
        route.get("/api/timeline") {
            call.respond(service.timeline())
        }
        route.get("/api/timeline/week") {
            val start = call.queryParam("start")
            call.respond(service.week(start))
        }
        route.get("/api/timeline/tree") {
            // An index that does not parse as an Int fails with status 400 before the service is
            // called.
            val index = call.queryParam("index").toIntOrNull() ?: throw StatusException(400, "Give the commit's index.")
            call.respond(service.tree(index))
        }
        route.get("/api/timeline/summary") {
            val start = call.queryParam("start")
            // Only the exact string "true" turns writing on, and any other value means false.
            val write = call.queryParam("write") == "true"
            call.respond(service.summary(start, write))
        }
        route.webSocket("/api/timeline/live", outboxPolicy) {
            // Each new writing goes out as a JSON binary frame.
            startPump(service.live().map { writing ->
                SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(mapOf("type" to "writing", "writing" to writing)))
            })
            awaitClosed()
        }
    }

    companion object {
        /**
         * 1L shl 20 equals 1,048,576, and DROP_OLDEST is the overflow mode every live connection
         * uses.
         */
        private val outboxPolicy = OutboxPolicy(8, 1L shl 20, Overflow.DROP_OLDEST)
    }
}
