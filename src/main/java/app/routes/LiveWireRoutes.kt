package app.routes

import com.altatix.cli.controller.run.MatchRequest
import com.altatix.cli.controller.run.RunnerEditRequest
import com.altatix.client.Json
import com.altatix.livewire.model.TapRequest
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.http.Parameters
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.flow.map

/**
 * The board's HTTP surface — every route under `/api/livewire`.
 *
 * The shape:
 *
 *  - `GET  /live?after=N`    — WebSocket. Greets with the board, then
 *                              pushes `events` frames, one per log page
 *                              after N.
 *  - `GET    /board`         — the full current state as JSON.
 *  - `POST   /taps`          — open a tap.
 *  - `POST   /taps/{id}/close` — close a tap.
 *  - `GET    /calls/{record}`  — fetch one call by record number.
 *  - `POST   /calls/{record}/replay` — replay a past call.
 *  - `POST   /clear`         — clear the board and return it.
 *  - `POST   /match`         — match a guess, optionally against a named
 *                              deployable.
 *  - `POST   /deployables/{id}` — update a deployable's name/role.
 */
class LiveWireRoutes(
    private val tapService: TrafficSink,
    private val runnerService: TrafficSource,
) {

    fun registerRoutes(route: Route) {
        route.get("/api/livewire/board") {
            call.respondJson(tapService.snapshot())
        }

        route.post("/api/livewire/taps") {
            val request = call.receive(TapRequest::class.java, 4000)
            val board = tapService.open(request)
            call.respondJson(board)
        }

        route.post("/api/livewire/taps/{id}/close") {
            val id = call.parameters["id"].orEmpty()
            call.respondJson(tapService.close(id))
        }

        route.get("/api/livewire/calls/{record}") {
            val record = parseRecord(call.parameters)
            call.respondJson(tapService.callRecord(record))
        }

        route.post("/api/livewire/calls/{record}/replay") {
            val record = parseRecord(call.parameters)
            call.respondJson(tapService.replay(record))
        }

        route.post("/api/livewire/clear") {
            // The snapshot is taken after clearing, so the reply shows the emptied board.
            tapService.clear()
            call.respondJson(tapService.snapshot())
        }

        route.post("/api/livewire/match") {
            val request = call.receive(MatchRequest::class.java, 2000)
            // A blank deployable name becomes null, the same as sending none.
            call.respondJson(
                tapService.match(request.guess, request.deployable?.takeIf { it.isNotBlank() }),
            )
        }

        route.post("/api/livewire/deployables/{id}") {
            val request = call.receive(RunnerEditRequest::class.java, 2000)
            val id = call.parameters["id"].orEmpty()
            // A blank role or the literal "auto" is passed as null.
            val role = request.role?.takeIf { it.isNotBlank() && it != "auto" }
            runnerService.update(id, request.name, role)
            call.respondJson(tapService.snapshot())
        }

        route.webSocket("/api/livewire/live", outboxPolicy) {
            // A missing or non-numeric `after` falls back to 0, so the stream starts after page 0.
            val after = call.request.queryParameters["after"]?.toLongOrNull() ?: 0L
            // The board greeting fires first; events stream after.
            send(encodeEvent("board", "board" to tapService.snapshot()))
            val frames = tapService.events(after).map { page ->
                encodeEvent("events", "page" to page)
            }
            // Joining keeps the handler running until forwarding ends; once the handler block
            // returns, Ktor closes the WebSocket session.
            startPump(frames)
            awaitPump()
        }
    }

    private fun parseRecord(parameters: Parameters): Long {
        // A missing or non-numeric record becomes a 400 instead of a parse failure.
        val text = parameters["record"].orEmpty()
        return text.toLongOrNull()
            ?: throw LivewireException(400, "Name a call by its record number.")
    }

    private fun encodeEvent(type: String, vararg pairs: Pair<String, Any?>): SseEvent {
        val bytes = Json.mapper.writeValueAsBytes(
            mapOf("type" to type) + pairs,
        )
        return BinaryFrame(bytes)
    }

    private companion object {
        /**
         * Held in the companion, so every live socket shares this one policy; 4L * 1024 * 1024 is
         * 4,194,304.
         */
        private val outboxPolicy = OutboxPolicy(64, 4L * 1024 * 1024, Overflow.CLOSE)
    }
}
