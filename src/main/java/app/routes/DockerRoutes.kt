/*
 * Serves Docker container operations over HTTP and WebSocket: it lists containers, runs a parsed
 * action on one container, pushes inventory updates and streams a container's logs. Each handler
 * hands the work to DockerService and sends JSON, and the WebSocket routes send binary frames
 * through an outbox whose limits come from per-route policies. The log stream sends one "start"
 * frame before any "output" frame, passes a cursor from batch to batch, and sends "end" once the
 * flow completes or fails with DockerException.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.docker.DockerAction
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.websocket.CloseReason
import kotlinx.coroutines.flow.map
import java.nio.file.Path

internal class DockerRoutes(
    private val service: DockerService,
    private val pathProvider: () -> Path
) {
    private suspend fun sendJson(session: OutboxSession, value: Any) {
        val bytes = Json.mapper.writeValueAsBytes(value)
        session.send(SseEvent.BinaryFrame(bytes))
    }

    fun installRoutes(route: Route) {
        route.get("/api/docker/containers") {
            call.respondJson(service.listContainers(pathProvider()))
        }

        route.post("/api/docker/containers/{id}/{action}") {
            val actionName = call.parameters["action"].orEmpty()
            // An action name that parse rejects gives null, which becomes a DockerException with
            // status 400, so runAction is never reached.
            val action = DockerAction.parse(actionName)
                ?: throw DockerException(400, "Start, stop or remove a container.")
            service.runAction(call.parameters["id"].orEmpty(), action)
            call.respond(HttpStatusCode.NoContent)
        }

        route.webSocket("/api/docker/watch", watchPolicy) {
            // Each inventory response from watchEvents is wrapped as
            // {"type":"inventory","inventory":...} before it is queued.
            val upstream = service.watchEvents(pathProvider()).map { response ->
                val bytes = Json.mapper.writeValueAsBytes(mapOf("type" to "inventory", "inventory" to response))
                SseEvent.BinaryFrame(bytes)
            }
            startPump(upstream)
            awaitPump()
        }

        route.webSocket("/api/docker/logs/stream", logPolicy) {
            val id = call.request.queryParameters["id"].orEmpty()
            if (id.isBlank()) {
                close(CloseReason.Codes.CANNOT_ACCEPT, "Say which container.")
                return@webSocket
            }

            // A missing, non-numeric or negative value yields 0, so "after=-5" and "after=x" both
            // start at 0.
            val after = call.request.queryParameters["after"]?.toLongOrNull()?.coerceAtLeast(0) ?: 0L
            // Resuming from a cursor skips the backlog.
            val tail = if (after > 0L) {
                0
            } else {
                // The default is 500, and values are clamped into 0..10000, so "tail=20000"
                // becomes 10000.
                call.request.queryParameters["tail"]?.toIntOrNull()?.coerceIn(0, 10_000) ?: 500
            }

            // The cursor advances by the character length of each sent line.
            var cursor = after
            // The start frame's "end" is the cursor after the first batch is counted; with after=0
            // and lines "ab" and "c", events get cursors 0 and 3, and start, next and the cursor
            // all become 5.
            var started = false
            try {
                service.streamLogs(id, tail).collect { batch ->
                    val events = batch.map { line ->
                        val text = "${line.text}\n"
                        // Any stream label other than "stderr" is reported as stdout.
                        val stream = if (line.stream == "stderr") "stderr" else "stdout"
                        mapOf<String, Any>(
                            "cursor" to cursor,
                            "at" to line.at,
                            "stream" to stream,
                            "text" to text,
                            "droppedBytes" to 0
                        ).also { cursor += text.length }
                    }
                    if (!started) {
                        started = true
                        sendJson(this, mapOf("type" to "start", "end" to cursor))
                    }
                    // An empty batch still triggers the start frame but sends no output frame.
                    if (events.isNotEmpty()) {
                        sendJson(this, mapOf("type" to "output", "page" to mapOf("events" to events, "next" to cursor, "missing" to false)))
                    }
                }
            } catch (error: DockerException) {
                // A failure before any batch still sends start first, and the error text becomes a
                // stderr event at the current cursor.
                if (!started) sendJson(this, mapOf("type" to "start", "end" to cursor))
                val text = "${error.message}\n"
                sendJson(this, mapOf(
                    "type" to "output",
                    "page" to mapOf<String, Any>(
                        "events" to listOf(mapOf(
                            "cursor" to cursor,
                            "at" to System.currentTimeMillis(),
                            "stream" to "stderr",
                            "text" to text,
                            "droppedBytes" to 0
                        )),
                        "next" to cursor + text.length,
                        "missing" to false
                    )
                ))
            }
            sendJson(this, mapOf("type" to "end"))
        }
    }

    companion object {
        /**
         * A log client that falls behind is closed instead of losing lines.
         */
        private val logPolicy = OutboxPolicy(maxFrames = 512, maxBytes = 32L * 1024L * 1024L, overflow = Overflow.CLOSE)
        /**
         * Only 4 inventory frames are queued, and on overflow the oldest is discarded.
         */
        private val watchPolicy = OutboxPolicy(maxFrames = 4, maxBytes = 16L * 1024L * 1024L, overflow = Overflow.DROP_OLDEST)
    }
}
