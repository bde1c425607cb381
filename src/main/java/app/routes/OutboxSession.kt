package app.routes

import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.request.path
import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.AttributeKey
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import com.altatix.client.Json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** A frame for a socket's outbox. */
sealed class SseEvent {
    abstract val bytes: ByteArray

    /** Sent as one binary frame; the text form is its UTF-8 bytes. */
    class BinaryFrame(override val bytes: ByteArray) : SseEvent() {
        constructor(text: String) : this(text.toByteArray())
    }

    /** A picture (a page or screen frame), sent as one binary frame of its JPEG bytes. */
    class JpegEvent(override val bytes: ByteArray) : SseEvent()
}

typealias BinaryFrame = SseEvent.BinaryFrame

/** The close code a socket gets when the license stops being valid (402, as the HTTP guard answers). */
const val LICENSE_CLOSE_CODE: Short = 4402

/** Frames waiting for a slow client, bounded by an [OutboxPolicy]. */
class Outbox(private val policy: OutboxPolicy) {
    private val frames = ArrayDeque<SseEvent>()
    private var bytes = 0L

    /** Queues [event]; false when the policy says the socket must close instead. */
    @Synchronized
    fun offer(event: SseEvent): Boolean {
        val size = event.bytes.size.toLong()
        while (frames.isNotEmpty() && (frames.size >= policy.maxFrames || bytes + size > policy.maxBytes)) {
            if (policy.overflow == Overflow.CLOSE) return false
            bytes -= frames.removeFirst().bytes.size
        }
        // A frame larger than the whole budget can never be queued.
        if (size > policy.maxBytes) return policy.overflow == Overflow.DROP_OLDEST
        frames.addLast(event)
        bytes += size
        return true
    }

    @Synchronized
    fun poll(): SseEvent? = frames.removeFirstOrNull()?.also { bytes -= it.bytes.size }
}

/** A WebSocket whose writes go through a bounded [Outbox], so a slow client cannot hold the server's memory. */
class OutboxSession(private val socket: DefaultWebSocketServerSession, policy: OutboxPolicy) : CoroutineScope by socket {
    val call: ApplicationCall get() = socket.call
    private val outbox = Outbox(policy)
    private val ready = Channel<Unit>(Channel.CONFLATED)
    private var pump: Job? = null
    private val writer = socket.launch {
        for (signal in ready) {
            while (true) socket.send(Frame.Binary(true, (outbox.poll() ?: break).bytes))
        }
    }

    suspend fun send(event: SseEvent) {
        if (outbox.offer(event)) ready.trySend(Unit)
        else close(CloseReason.Codes.TRY_AGAIN_LATER.code, "The client read too slowly and missed frames.")
    }

    suspend fun close(code: Short, reason: String) {
        // A handler's own normal close sends what it queued first (for up to a second): its last
        // frames would otherwise be lost to the close.
        if (code == CloseReason.Codes.NORMAL.code) withTimeoutOrNull(1_000) { ready.close(); writer.join() }
        stop()
        socket.close(CloseReason(code, reason))
    }

    /** Lets the writer send what is still queued, then ends it: the handler is done. */
    internal suspend fun finish() {
        pump?.cancel()
        ready.close()
        writer.join()
    }

    /** Ends the pump and the writer: the handler is done with the socket. */
    internal fun stop() {
        pump?.cancel()
        writer.cancel()
    }

    /** Sends every frame of [frames] until it ends or the client goes away. */
    fun startPump(frames: Flow<SseEvent>) {
        val job = socket.launch {
            // A flow that fails with the service's own answer closes the socket with it: code
            // 4000 + the HTTP status, as the license close does, and the message as the reason.
            try {
                frames.collect { send(it) }
            } catch (e: ApiException) {
                close((4000 + e.status).toShort(), closeReason(e.message.orEmpty()))
            }
        }
        pump = job
        // The client's close ends the pump: nothing else reads what the client sends.
        socket.launch {
            try {
                for (frame in socket.incoming) Unit
            } finally {
                job.cancel()
            }
        }
    }

    /** A close frame's reason holds at most 123 bytes. */
    private fun closeReason(text: String): String {
        var end = text.length
        while (text.substring(0, end).toByteArray().size > 123) end--
        return text.substring(0, end)
    }

    suspend fun awaitPump() {
        pump?.join()
    }

    fun collectFlow(frames: Flow<SseEvent>) = startPump(frames)

    fun launchCollect(frames: Flow<SseEvent>) = startPump(frames)

    suspend fun awaitCollect() = awaitPump()

    /** Sends each value of [values] as a JSON frame. */
    fun forwardFlow(values: Flow<Any?>) = startPump(values.map { BinaryFrame(Json.mapper.writeValueAsBytes(it)) })

    /** Returns when the client has gone away. */
    suspend fun awaitClosed() {
        socket.closeReason.await()
    }

    suspend fun close(code: CloseReason.Codes, reason: String) = close(code.code, reason)

    /** What the client sends, for a handler that reads it itself (and starts no pump): binary frames. */
    val incoming: Flow<SseEvent>
        get() = socket.incoming.receiveAsFlow().mapNotNull { (it as? Frame.Binary)?.let { frame -> BinaryFrame(frame.readBytes()) } }

    /** [startPump] and [awaitPump] under the names the events feed calls them by. */
    fun pump(frames: Flow<SseEvent>) = startPump(frames)

    suspend fun drain() = awaitPump()
}

private val socketGateKey = AttributeKey<(String) -> Flow<Boolean>?>("wtfcode.socketGate")

/**
 * Installs WebSockets. [gate] gives, for a socket's path, a flow of whether it may stay open (or
 * null for no check): a socket whose flow says false is closed with [LICENSE_CLOSE_CODE].
 */
fun Application.webSocketRoutes(gate: (path: String) -> Flow<Boolean>?) {
    install(WebSockets)
    attributes.put(socketGateKey, gate)
}

fun Route.outboxWebSocket(path: String, policy: OutboxPolicy, handler: suspend OutboxSession.() -> Unit) = webSocketRoute(path, policy, handler)

fun Route.registerSession(path: String, policy: OutboxPolicy, handler: suspend OutboxSession.() -> Unit) = webSocketRoute(path, policy, handler)

@JvmName("webSocketRouteOn")
fun webSocketRoute(route: Route, path: String, policy: OutboxPolicy, handler: suspend OutboxSession.() -> Unit) =
    route.webSocketRoute(path, policy, handler)

/** The same socket route, under the names the screen routes call it by. */
fun Route.webSocket(path: String, outboxPolicy: OutboxPolicy, handler: suspend OutboxSession.() -> Unit) = webSocketRoute(path, outboxPolicy, handler)

fun Route.installWebSocketRoute(path: String, policy: OutboxPolicy, handler: suspend OutboxSession.() -> Unit) = webSocketRoute(path, policy, handler)

/** A WebSocket route whose [handler] writes through an outbox with [policy]. */
fun Route.webSocketRoute(path: String, policy: OutboxPolicy = OutboxPolicy(), handler: suspend OutboxSession.() -> Unit) {
    webSocket(path) {
        val session = OutboxSession(this, policy)
        val allowed = call.application.attributes.getOrNull(socketGateKey)?.invoke(call.request.path())
        val guard = allowed?.let { flow ->
            launch { flow.collect { valid -> if (!valid) session.close(LICENSE_CLOSE_CODE, "License required") } }
        }
        try {
            session.handler()
            session.finish()
        } finally {
            guard?.cancel()
            session.stop()
        }
    }
}

/** The `(session, flow)` forms of [OutboxSession.launchCollect] and [OutboxSession.awaitCollect]. */
fun startCollect(session: OutboxSession, frames: Flow<SseEvent>) = session.launchCollect(frames)

suspend fun awaitCollect(session: OutboxSession) = session.awaitCollect()
