package app.routes

import com.altatix.automator.live.LiveInput
import com.altatix.automator.run.Viewport
import com.altatix.client.Json
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.automator.spec.ScreenFrame
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import tools.jackson.databind.JsonNode

/**
 * Routes one live browser session over a socket: streams browser frames and page state out, and
 * applies control messages coming in.
 *
 * Outgoing frames are produced here (frame events → [SseEvent.JpegEvent], page state →
 * [SseEvent.BinaryFrame] JSON); an incoming [SseEvent.BinaryFrame] is a client control message.
 */
object LiveCommandRouter {
    /** Bounded frame outbox that drops the oldest frame on overflow. */
    val outboxPolicy = OutboxPolicy(8, 16L * 1024 * 1024, Overflow.DROP_OLDEST)

    /** Parses a requested viewport size, falling back to 1280x800 and clamping to supported bounds. */
    fun viewport(
        width: String?,
        height: String?,
    ): Viewport =
        Viewport(
            (width?.toDoubleOrNull()?.toInt() ?: 1280).coerceIn(320, 3840),
            (height?.toDoubleOrNull()?.toInt() ?: 800).coerceIn(240, 2160),
        )

    /**
     * Run one session to completion: stream both directions over [this] socket until its incoming
     * flow ends, then cancel the producer loops.
     */
    suspend fun OutboxSession.runSession(
        host: BrowserSession,
        filter: (String) -> Boolean,
    ) = coroutineScope {
        // Both producers run concurrently with the incoming loop below and are cancelled in the
        // finally block.
        val frameJob =
            launch {
                // Each browser frame is sent as a JPEG event carrying only its image bytes.
                host.events().collect { frame -> send(SseEvent.JpegEvent(frame.jpeg())) }
            }
        val pageJob =
            launch {
                // Each page-state emission is sent in full, with every field, not as a change.
                host.pageState.collect { page ->
                    val state =
                        mapOf(
                            "type" to "page",
                            "url" to page.url,
                            "title" to page.title,
                            "loading" to page.loading,
                            "problem" to page.problem,
                            "width" to page.width,
                            "height" to page.height,
                        )
                    // Page state goes out as JSON inside a binary frame, the same frame type the
                    // client uses for control messages.
                    send(SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(state)))
                }
            }
        try {
            // Only binary frames carry control messages; any other frame type is ignored.
            incoming.collect { frame ->
                if (frame !is SseEvent.BinaryFrame) return@collect
                // Unparseable payloads are skipped without a reply.
                val msg = runCatching { Json.mapper.readTree(frame.bytes) }.getOrNull() ?: return@collect
                // One bad message must not kill the session.
                runCatching { dispatch(msg, host, filter) }
            }
        } finally {
            // This runs however collection ends: normally, by exception or by cancellation. The
            // frame and page loops then stop sending once the incoming side is gone.
            frameJob.cancel()
            pageJob.cancel()
        }
    }

    /** [runSession] for callers that hand the socket in as an argument. */
    @JvmName("runSessionOn")
    suspend fun runSession(session: OutboxSession, host: BrowserSession, filter: (String) -> Boolean) = session.runSession(host, filter)

    /**
     * Sends each of [frames] whose page address passes [originFilter] (a JSON page header, then
     * its JPEG) until the frames end or the client goes away.
     */
    suspend fun streamFrames(session: OutboxSession, frames: Flow<ScreenFrame>, originFilter: (String) -> Boolean) {
        session.startPump(
            frames.filter { originFilter(it.url) }.transform { frame ->
                val page = mapOf("type" to "page", "url" to frame.url, "width" to frame.width, "height" to frame.height)
                emit(SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(page)))
                emit(SseEvent.JpegEvent(frame.jpeg))
            },
        )
        session.awaitPump()
    }

    /** One control message in → one [BrowserSession] call. Unknown ops are ignored. */
    private suspend fun dispatch(
        msg: JsonNode,
        host: BrowserSession,
        filter: (String) -> Boolean,
    ) {
        // A message without a string type returns here and does nothing.
        when (msg["type"]?.asString() ?: return) {
            "resize" -> host.setViewport(viewport(msg["width"]?.asString(), msg["height"]?.asString()))
            "pointer" ->
                host.input(
                    LiveInput.Pointer(
                        when (msg["kind"]?.asString()) {
                            "down" -> LiveInput.Pointer.Kind.DOWN
                            "up" -> LiveInput.Pointer.Kind.UP
                            else -> LiveInput.Pointer.Kind.MOVE
                        },
                        msg["x"]?.asDouble() ?: 0.0,
                        msg["y"]?.asDouble() ?: 0.0,
                        msg["button"]?.asString() ?: "left",
                        (msg["clicks"]?.asInt() ?: 1).coerceIn(1, 3),
                    ),
                )
            "key" ->
                (msg["key"]?.asString() ?: return).let { key ->
                    guardInput(key, 32)?.let { host.input(LiveInput.Key(msg.boolParam("down", true), it)) }
                }
            "text" ->
                (msg["text"]?.asString() ?: return).let { text ->
                    guardInput(text, 10_000)?.let { host.input(LiveInput.Text(it)) }
                }
            "wheel" ->
                host.input(
                    LiveInput.Wheel(
                        msg["x"]?.asDouble() ?: 0.0,
                        msg["y"]?.asDouble() ?: 0.0,
                        msg["dx"]?.asDouble() ?: 0.0,
                        msg["dy"]?.asDouble() ?: 0.0,
                    ),
                )
            "navigate" -> msg["url"]?.asString()?.let { if (filter(it)) host.navigate(it) }
            "reload" -> host.reload()
            "back" -> host.back()
            "forward" -> host.forward()
        }
    }

    /** Presence-and-size guard: empty or oversized input is dropped, not forwarded. */
    private fun guardInput(
        value: String,
        max: Int,
    ) = value.takeIf { it.isNotEmpty() && it.length <= max }

    /**
     * The receiver is nullable, so a missing node or field yields the default. A key message
     * without "down" counts as a key-down.
     */
    private fun JsonNode?.boolParam(
        name: String,
        default: Boolean,
    ): Boolean = this?.get(name)?.asBoolean() ?: default
}
