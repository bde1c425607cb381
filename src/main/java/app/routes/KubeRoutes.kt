/*
 * Serves Kubernetes operations over HTTP and WebSocket. The plain POST routes decode a request
 * body, pass it to the service and respond with its result. The log-stream socket turns pages of
 * container lines into JSON frames that carry a running character cursor. The watch socket pumps
 * each list the service emits as a single frame.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.request.kube.KubeAddEksRequest
import com.altatix.client.request.kube.KubeDescribeRequest
import com.altatix.client.request.kube.KubeLogsRequest
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.websocket.CloseReason
import kotlinx.coroutines.flow.map

class KubeRoutes(
    private val service: KubeService.Api,
) {
    fun register(route: Route) {
        route.get("/api/cloud/kube/contexts") {
            respond(call, service.contexts())
        }
        route.post("/api/cloud/kube/describe") {
            respond(call, service.describe(receive(call, KubeDescribeRequest::class.java, 4_000)))
        }
        route.post("/api/cloud/kube/eks") {
            respond(call, service.addEks(receive(call, KubeAddEksRequest::class.java, 2_000)))
        }
        route.post("/api/cloud/kube/logs") {
            respond(call, service.logs(receive(call, KubeLogsRequest::class.java, 4_000)))
        }

        // Container output, pushed: one frame per page of lines, closed with {type:"end"}.
        webSocketRoute(route, "/api/cloud/kube/logs/stream", STREAM_POL) {
            val q = call.request.queryParameters
            val context = q["context"] ?: ""
            val namespace = q["namespace"] ?: ""
            val pod = q["pod"] ?: ""
            val container = q["container"] ?: ""
            // All four parameters are required: a missing one becomes an empty string and is
            // rejected along with whitespace-only values.
            if (listOf(context, namespace, pod, container).any { it.isBlank() }) {
                close(CloseReason.Codes.CANNOT_ACCEPT, "Say which context, namespace, pod and container.")
                return@webSocketRoute
            }
            val after = q["after"]?.toLongOrNull() ?: 0L
            // Resuming with a positive after forces tail to 0. Otherwise tail is 300 when absent
            // or unparsable, and an unparsable after counts as 0.
            val tail = if (after > 0) 0 else q["tail"]?.toIntOrNull() ?: 300
            // The cursor counts characters of emitted text, starting from after. For example, with
            // after=0 and lines "ab" and "c", the events sit at 0 and 3, and next is 5.
            var cursor = after

            // The start frame reports the offset the stream begins at, before any output arrives.
            send(SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(mapOf("type" to "start", "end" to cursor))))
            try {
                service.streamLogs(context, namespace, pod, container, tail, q["profile"]?.takeIf { it.isNotBlank() })
                    .collect { page ->
                        val events = page.map { line ->
                            val text = line.text + "\n"
                            // The cursor advances in also, after the map is built, so each event
                            // records its own starting offset. Its length includes the appended
                            // newline.
                            mapOf(
                                "cursor" to cursor,
                                "at" to line.at,
                                "stream" to "stdout",
                                "text" to text,
                                "droppedBytes" to 0,
                            ).also { cursor += text.length }
                        }
                        // next equals the cursor after the page's last line.
                        val body = mapOf("type" to "output", "page" to mapOf("events" to events, "next" to cursor, "missing" to false))
                        send(SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(body)))
                    }
                send(SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(mapOf("type" to "end"))))
            } catch (e: HttpStatusException) {
                // A failure lands in the output as stderr, then the stream is ended normally.
                val msg = e.message + "\n"
                val events = listOf(
                    mapOf("cursor" to cursor, "at" to System.currentTimeMillis(), "stream" to "stderr", "text" to msg, "droppedBytes" to 0),
                )
                // The stderr event sits at the current cursor, and next adds the message length,
                // including its newline.
                val body = mapOf("type" to "output", "page" to mapOf("events" to events, "next" to cursor + msg.length, "missing" to false))
                send(SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(body)))
                send(SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(mapOf("type" to "end"))))
            }
        }

        webSocketRoute(route, "/api/cloud/kube/watch", WATCH_POL) {
            val q = call.request.queryParameters
            val context = q["context"]
            val kind = q["kind"]
            if (context.isNullOrBlank() || kind.isNullOrBlank()) {
                close(CloseReason.Codes.CANNOT_ACCEPT, "Say which context and kind.")
                return@webSocketRoute
            }
            // Each list the service emits becomes one frame of type "list". The handler then
            // suspends in awaitClosed.
            startPump(
                service.watch(context, kind, q["namespace"]?.takeIf { it.isNotBlank() }, q["profile"]?.takeIf { it.isNotBlank() })
                    .map { list -> SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(mapOf("type" to "list", "list" to list))) },
            )
            awaitClosed()
        }
    }

    companion object {
        /**
         * The watch outbox holds at most 4 frames or 16 MiB and discards the oldest frame when
         * full. Each frame carries a whole list, so a later frame still carries a complete list.
         */
        private val WATCH_POL = OutboxPolicy(maxFrames = 4, maxBytes = 16L * 1024 * 1024, overflow = Overflow.DROP_OLDEST)

        /**
         * The log stream tolerates a larger backlog but closes the socket on overflow instead of
         * dropping frames. A dropped page would leave a gap between one page's next and the
         * following event's cursor.
         */
        private val STREAM_POL = OutboxPolicy(maxFrames = 512, maxBytes = 32L * 1024 * 1024, overflow = Overflow.CLOSE)
    }
}
