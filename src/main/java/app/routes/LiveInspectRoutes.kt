/*
 * Exposes the live-inspect feature over HTTP and two WebSocket routes, passing each request to
 * LiveInspectService and returning its result as JSON. The stream socket first sends a status
 * snapshot, then relays service messages while parsing incoming binary JSON frames into focus,
 * mode or clear commands. The target socket gets its own id and passes every frame to the service
 * with a reply callback; it is closed unless its first frame yields a result. The only state this
 * class holds is the sequence counter that numbers target sockets.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.liveinspect.LiveInspectAndroidLaunchRequest
import com.altatix.client.liveinspect.LiveInspectDisconnectRequest
import com.altatix.client.liveinspect.LiveInspectFocusRequest
import com.altatix.client.liveinspect.LiveInspectModeRequest
import com.altatix.client.liveinspect.LiveInspectSwiftIosLaunchRequest
import com.altatix.client.liveinspect.LiveInspectWebAttachRequest
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.websocket.CloseReason
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class LiveInspectRoutes(private val service: LiveInspectService) {
    /**
     * Shared by all target sockets; incrementAndGet makes the first id ws-1, then ws-2, so ids do
     * not repeat within one instance.
     */
    private val socketSequence = AtomicLong(0L)

    fun install(route: Route) {
        route.get("/api/liveinspect/status") {
            call.respondJson(service.status())
        }

        route.post("/api/liveinspect/plugins/install") {
            call.respondJson(service.listPlugins())
        }

        route.post("/api/liveinspect/mode") {
            val request = call.receiveJson(LiveInspectModeRequest::class.java)
            call.respondJson(service.setMode(request))
        }

        route.post("/api/liveinspect/focus") {
            val request = call.receiveJson(LiveInspectFocusRequest::class.java)
            call.respondJson(service.focus(request))
        }

        route.post("/api/liveinspect/clear") {
            service.clear()
            call.respondJson(mapOf("ok" to true))
        }

        route.post("/api/liveinspect/attach/web") {
            val request = call.receiveJson(LiveInspectWebAttachRequest::class.java)
            call.respondJson(service.attachWeb(request))
        }

        route.get("/api/liveinspect/apps/swift-ios") {
            call.respondJson(service.listSwiftIosApps())
        }

        route.post("/api/liveinspect/launch/swift-ios") {
            val request = call.receiveJson(LiveInspectSwiftIosLaunchRequest::class.java)
            call.respondJson(service.launchSwiftIos(request))
        }

        route.post("/api/liveinspect/launch/android") {
            val request = call.receiveJson(LiveInspectAndroidLaunchRequest::class.java)
            call.respondJson(service.launchAndroid(request))
        }

        route.post("/api/liveinspect/disconnect") {
            val body = call.receiveJson(LiveInspectDisconnectRequest::class.java)
            // The response puts whatever disconnect returns under the key "disconnected".
            call.respondJson(mapOf("disconnected" to service.disconnect(body.targetId)))
        }

        route.installWebSocketRoute("/api/liveinspect/stream", STREAM_OUTBOX_POLICY) {
            // The snapshot is sent before the relay is launched, so the current status goes out
            // ahead of any relayed message.
            send(
                SseEvent.BinaryFrame(
                    Json.mapper.writeValueAsBytes(
                        mapOf(
                            "type" to "snapshot",
                            "status" to service.status(),
                        )
                    )
                ),
            )
            // Relays service messages to this socket until the incoming side ends.
            val relay = launch {
                // The relay runs in its own coroutine beside the incoming loop; each message's
                // json string is encoded as UTF-8 and sent as a binary frame.
                service.messages().map { message ->
                    SseEvent.BinaryFrame(message.json.toByteArray(Charsets.UTF_8))
                }.collect { send(it) }
            }
            try {
                incoming.collect { frame ->
                    val binary = (frame as? SseEvent.BinaryFrame) ?: return@collect
                    // Only binary frames reach the parser; other frame types are skipped by the
                    // line above.
                    dispatchCommand(binary.bytes)
                }
            } finally {
                // Cancelling in finally stops the relay as soon as the incoming side ends, whether
                // it ends normally or by exception.
                relay.cancel()
            }
        }

        route.installWebSocketRoute("/api/liveinspect/target", TARGET_OUTBOX_POLICY) {
            val id = "ws-${socketSequence.incrementAndGet()}"
            // Local to this socket, so each connection must authenticate on its own.
            var authenticated = false
            try {
                incoming.collect { frame ->
                    val binary = (frame as? SseEvent.BinaryFrame) ?: return@collect
                    val text = String(binary.bytes, Charsets.UTF_8)
                    // Every frame, before and after authentication, goes to sendCommand under this
                    // socket's id; the callback launches each reply send instead of sending
                    // inline.
                    val result = service.sendCommand(id, text) { message ->
                        launch { send(SseEvent.BinaryFrame(message.toByteArray(Charsets.UTF_8))) }
                    }
                    // The first frame that yields a result authenticates the socket; before that,
                    // a frame without one closes it.
                    if (authenticated) return@collect
                    if (result != null) {
                        authenticated = true
                        return@collect
                    }
                    // For example, if the first frame's sendCommand returns null, the socket is
                    // closed with VIOLATED_POLICY.
                    close(CloseReason.Codes.VIOLATED_POLICY, "Authentication required.")
                }
            } finally {
                // Runs however the loop ends, including after the policy close, so the service
                // drops this id.
                service.removeClient(id)
            }
        }
    }

    /**
     * Parses a JSON command frame (`code.focus`, `mode.set` or `code.clear`) and hands it to the service;
     * frames that are not valid JSON, lack required fields or have an unknown type are ignored.
     */
    private suspend fun dispatchCommand(bytes: ByteArray) {
        // Malformed JSON makes runCatching yield null, and the frame is ignored.
        val node = runCatching { Json.mapper.readTree(bytes) }.getOrNull() ?: return
        // A type that is not a string maps to null and matches no branch.
        when (node.get("type")?.takeIf { it.isString }?.asString()) {
            "code.focus" -> service.focus(
                LiveInspectFocusRequest(
                    file = node.get("file")?.takeIf { it.isString }?.asString() ?: return,
                    line = node.get("line")?.takeIf { it.isIntegralNumber && it.canConvertToInt() }?.asInt() ?: return,
                    column = node.get("column")?.takeIf { it.isIntegralNumber && it.canConvertToInt() }?.asInt() ?: 1,
                    symbol = node.get("symbol")?.takeIf { it.isString }?.asString(),
                    reveal = node.get("reveal")?.takeIf { it.isBoolean }?.asBoolean() ?: false,
                    targetId = node.get("targetId")?.takeIf { it.isString }?.asString(),
                ),
            )
            "mode.set" -> service.setMode(
                LiveInspectModeRequest(
                    inspect = node.get("inspect")?.takeIf { it.isBoolean }?.asBoolean(),
                    follow = node.get("follow")?.takeIf { it.isBoolean }?.asBoolean(),
                ),
            )
            "code.clear" -> service.clear()
        }
    }

    companion object {
        /**
         * Both policies cap the outbox at 2L * 1024 * 1024 = 2,097,152 bytes with the same
         * overflow setting.
         */
        private val STREAM_OUTBOX_POLICY = OutboxPolicy(maxBytes = 2L * 1024 * 1024, overflow = Overflow.DROP_OLDEST)
        private val TARGET_OUTBOX_POLICY = OutboxPolicy(maxBytes = 2L * 1024 * 1024, overflow = Overflow.DROP_OLDEST)
    }
}
