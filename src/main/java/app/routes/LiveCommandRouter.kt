package app.routes

import com.altatix.automator.run.Viewport
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow

/**
 * Routes one live browser session over a socket: streams browser frames and page state out, and
 * applies control messages coming in.
 *
 * Outgoing frames are produced here (frame events → [Frame.JpegEvent], page state →
 * [Frame.BinaryFrame] JSON); an incoming [Frame.BinaryFrame] is a client control message.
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
}
