package app.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * The one shape of the route handler classes (`get(path, SomeHandler(…))`): each forwards
 * [handle] to its own method (handleList, handleStart…).
 */
interface RoutingHandler {
    suspend fun handle(context: RoutingContext)
}

fun Route.get(path: String, handler: RoutingHandler) = get(path) { handler.handle(this) }

fun Route.post(path: String, handler: RoutingHandler) = post(path) { handler.handle(this) }

/** The socket handlers' name for an [OutboxSession]. */
typealias SocketSession = OutboxSession

/**
 * Sends every frame of [frames] through [session]'s outbox, beside any other sender: a child of
 * the caller, so it ends with the socket's handler.
 */
suspend fun sendFrames(session: OutboxSession, frames: Flow<SseEvent>): Job =
    CoroutineScope(currentCoroutineContext()).launch { frames.collect { session.send(it) } }
