/*
 * Exposes the debugger over HTTP and a WebSocket. Each route reads path segments, query values or
 * a JSON body, passes them to the DebugRegistry and writes back whatever it returns through
 * ResponseWriter. The routes keep no state of their own, so validation and ordering rules live in
 * the registry. Watch suggestions go to an optional WatchSuggester and are reported to the
 * ProgressTracker as work that either completes, fails or is cancelled. The live socket merges
 * four registry streams into one sequence of JSON binary frames, bounded by a shared outbox
 * policy.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.request.BreakpointHoldRequest
import com.altatix.client.request.BreakpointOptionsRequest
import com.altatix.client.request.BreakpointsRequest
import com.altatix.client.request.DebugEvaluateRequest
import com.altatix.client.request.DebugExceptionsRequest
import com.altatix.client.request.DebugMemoryRequest
import com.altatix.client.request.DebugMuteRequest
import com.altatix.client.request.DebugRunToRequest
import com.altatix.client.request.DebugSetValueRequest
import com.altatix.client.request.DebugStepRequest
import com.altatix.client.request.DebugTableRequest
import com.altatix.client.request.DebugWatchSuggestRequest
import com.altatix.client.request.DebugWatchpointRequest
import com.altatix.client.response.DebugWatchSuggestionsResponse
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction
import com.altatix.debugger.watch.WatchSuggester
import com.altatix.notification.Work
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import java.util.concurrent.CancellationException

/**
 * Binds the debug HTTP paths to the registry, to the optional watch suggester and to progress
 * reporting. It also builds the JSON event frames sent over the live socket.
 */
class DebugRoutes(
    private val debugService: DebugRegistry,
    private val watchSuggester: WatchSuggester?,
    private val progressTracker: ProgressTracker
) {
    companion object {
        /**
         * Shared by every live socket. It allows 32 queued frames and 16 * 1024 * 1024 =
         * 16,777,216 bytes, with CLOSE as the overflow mode.
         */
        private val liveOutboxPolicy = OutboxPolicy(maxFrames = 32, maxBytes = 16L * 1024 * 1024, overflow = Overflow.CLOSE)
    }

    fun registerRoutes(route: Route) {
        route.get("/api/debug/sessions") {
            // Reads the current value of the same sessions state that the live socket streams. A
            // poll and the socket therefore report the same data.
            ResponseWriter.respond(call, debugService.sessionsState().value)
        }

        route.get("/api/debug/breakpoints") {
            ResponseWriter.respond(call, debugService.listBreakpoints())
        }

        route.post("/api/debug/breakpoints") {
            val request = ResponseWriter.receive(call, BreakpointsRequest::class.java)
            ResponseWriter.respond(call, debugService.setBreakpoints(request.file, request.lines))
        }

        route.post("/api/debug/breakpoints/hold") {
            val request = ResponseWriter.receive(call, BreakpointHoldRequest::class.java)
            ResponseWriter.respond(call, debugService.holdBreakpoint(request.file, request.line, request.hold))
        }

        route.post("/api/debug/breakpoints/options") {
            val request = ResponseWriter.receive(call, BreakpointOptionsRequest::class.java)
            ResponseWriter.respond(
                call,
                debugService.configureBreakpoint(request.file, request.line, request.mode, request.condition, request.enabled)
            )
        }

        route.post("/api/debug/mute") {
            val request = ResponseWriter.receive(call, DebugMuteRequest::class.java)
            // Wraps the registry's return value under a single key, so the client receives an
            // object such as {"muted": true} rather than a bare value.
            ResponseWriter.respond(call, mapOf("muted" to debugService.setMuted(request.muted)))
        }

        route.get("/api/debug/exceptions") {
            ResponseWriter.respond(call, debugService.listExceptionBreaks())
        }

        route.post("/api/debug/exceptions") {
            val request = ResponseWriter.receive(call, DebugExceptionsRequest::class.java)
            ResponseWriter.respond(
                call,
                debugService.setExceptionBreaks(ExceptionBreaks(caught = request.caught, uncaught = request.uncaught))
            )
        }

        route.get("/api/debug/recordings") {
            ResponseWriter.respond(call, debugService.listRecordings())
        }

        route.get("/api/debug/history") {
            ResponseWriter.respond(call, debugService.listHistory())
        }

        route.get("/api/debug/history/{id}") {
            // A missing id becomes an empty string and is still passed on. The registry decides
            // how an empty id is handled.
            val id = call.parameters["id"].orEmpty()
            ResponseWriter.respond(call, debugService.getHistoryEntry(id))
        }

        route.post("/api/debug/history/clear") {
            // Clears first and then lists, so the response shows the history as it stands after
            // the clear.
            debugService.clearHistory()
            ResponseWriter.respond(call, debugService.listHistory())
        }

        route.get("/api/debug/processes") {
            ResponseWriter.respond(call, debugService.listProcesses())
        }

        route.get("/api/debug/paused") {
            ResponseWriter.respond(call, debugService.pausedState().value)
        }

        route.get("/api/debug/variables/{ref}") {
            val ref = call.parameters["ref"].orEmpty()
            // Paging values fall back to their defaults when absent or non-numeric. For example,
            // ?start=abc&count=20 gives start 0 and count 20. Negative numbers are passed through
            // unchanged.
            val start = call.request.queryParameters["start"]?.toIntOrNull() ?: 0
            val count = call.request.queryParameters["count"]?.toIntOrNull() ?: 100
            ResponseWriter.respond(call, debugService.variablesByRef(ref, start = start, count = count))
        }

        route.get("/api/debug/frames/{frameId}/variables") {
            val frameId = call.parameters["frameId"].orEmpty()
            ResponseWriter.respond(call, debugService.variables(frameId))
        }

        route.get("/api/debug/frames/{frameId}/disassembly") {
            val frameId = call.parameters["frameId"].orEmpty()
            // Defaults to 64 when the count is absent or not an integer.
            val count = call.request.queryParameters["count"]?.toIntOrNull() ?: 64
            ResponseWriter.respond(call, debugService.disassembly(frameId, count))
        }

        route.post("/api/debug/frames/{frameId}/memory") {
            val request = ResponseWriter.receive(call, DebugMemoryRequest::class.java)
            val frameId = call.parameters["frameId"].orEmpty()
            ResponseWriter.respond(call, debugService.readMemory(frameId, request.memoryReference, request.count))
        }

        route.post("/api/debug/frames/{frameId}/evaluate") {
            val request = ResponseWriter.receive(call, DebugEvaluateRequest::class.java)
            val frameId = call.parameters["frameId"].orEmpty()
            ResponseWriter.respond(call, debugService.evaluate(frameId, request.expression))
        }

        route.post("/api/debug/frames/{frameId}/watch-suggestions") {
            // Checked before the body is read and before any progress work begins. A missing
            // suggester therefore yields a 404 and leaves no entry open in the tracker.
            if (watchSuggester == null) {
                throw DebuggerException(404, "Suggesting watches is not available here.")
            }
            val request = ResponseWriter.receive(call, DebugWatchSuggestRequest::class.java)
            // The handle is created outside the try, and every exit from the try settles it:
            // complete on success, cancel or fail on a throw.
            val handle = progressTracker.begin(Work("debug-watches", "Suggest watches"))
            val response: DebugWatchSuggestionsResponse = try {
                val frameId = call.parameters["frameId"].orEmpty()
                val result = watchSuggester.suggest(frameId, request.file, request.line)
                // Completed with an empty message only after suggest has returned. An exception
                // from suggest skips this line and goes to the catch.
                handle.complete("")
                result
            } catch (t: Throwable) {
                // On the JVM, kotlinx.coroutines' CancellationException is this same class, so
                // coroutine cancellation matches here. Cancelled or interrupted work is marked as
                // cancelled rather than failed. Every throwable is rethrown afterwards, so the
                // error still reaches the caller.
                if (t is CancellationException || t is InterruptedException) {
                    handle.cancel()
                } else {
                    handle.fail(ErrorFormatter.format(t))
                }
                throw t
            }
            ResponseWriter.respond(call, response)
        }

        route.get("/api/debug/frames/{frameId}/registers") {
            val frameId = call.parameters["frameId"].orEmpty()
            ResponseWriter.respond(call, debugService.registers(frameId))
        }

        route.post("/api/debug/frames/{frameId}/watchpoint") {
            val request = ResponseWriter.receive(call, DebugWatchpointRequest::class.java)
            val frameId = call.parameters["frameId"].orEmpty()
            ResponseWriter.respond(call, debugService.setWatchpoint(frameId, request.name, request.accessType))
        }

        route.post("/api/debug/set-value") {
            val request = ResponseWriter.receive(call, DebugSetValueRequest::class.java)
            ResponseWriter.respond(call, debugService.setValue(request.setter, request.value))
        }

        route.post("/api/debug/table") {
            val request = ResponseWriter.receive(call, DebugTableRequest::class.java)
            ResponseWriter.respond(
                call,
                debugService.readTable(request.table, request.start, request.count, request.columnStart, request.columnCount)
            )
        }

        route.post("/api/debug/sessions/{runId}/detach") {
            val runId = call.parameters["runId"].orEmpty()
            ResponseWriter.respond(call, debugService.detach(runId))
        }

        route.post("/api/debug/recordings/{id}/step") {
            val request = ResponseWriter.receive(call, DebugStepRequest::class.java)
            // Both stepping routes parse the action string the same way. This one addresses a
            // recording by id, while the paused route addresses a pause id.
            val action = StepAction.parse(request.action)
            val id = call.parameters["id"].orEmpty()
            ResponseWriter.respond(call, debugService.step(id, action))
        }

        route.post("/api/debug/paused/{pauseId}/step") {
            val request = ResponseWriter.receive(call, DebugStepRequest::class.java)
            val action = StepAction.parse(request.action)
            val pauseId = call.parameters["pauseId"].orEmpty()
            // Steps a live paused stop rather than a recording. The two ids come from different
            // path segments and go to different registry methods.
            ResponseWriter.respond(call, debugService.stepPaused(pauseId, action))
        }

        route.post("/api/debug/paused/{pauseId}/run-to") {
            val request = ResponseWriter.receive(call, DebugRunToRequest::class.java)
            val pauseId = call.parameters["pauseId"].orEmpty()
            // Hands the target file and line to the registry for the given pause.
            ResponseWriter.respond(call, debugService.runTo(pauseId, request.file, request.line))
        }

        route.post("/api/debug/sessions/{runId}/pause") {
            val runId = call.parameters["runId"].orEmpty()
            ResponseWriter.respond(call, debugService.pause(runId))
        }

        route.post("/api/debug/sessions/{runId}/resume") {
            val runId = call.parameters["runId"].orEmpty()
            ResponseWriter.respond(call, debugService.resume(runId))
        }

        route.post("/api/debug/configurations/{id}/start") {
            val id = call.parameters["id"].orEmpty()
            ResponseWriter.respond(call, debugService.startConfiguration(id))
        }

        // Streams session, breakpoint, recording and pause updates to the socket until it closes.
        webSocketRoute(route, "/api/debug/live", liveOutboxPolicy) {
            // Interleaves values from all four sources as they arrive. Each value is tagged with
            // its kind, so a client can tell a "paused" frame from a "sessions" frame on the one
            // socket.
            val flow = merge(
                debugService.sessionsState().map { buildEventFor("sessions", "sessions" to it) },
                debugService.breakpointsFlow().map { buildEventFor("breakpoints", "breakpoints" to it) },
                debugService.recordingsFlow().map { buildEventFor("recordings", "recordings" to it) },
                debugService.pausedState().map { buildEventFor("paused", "paused" to it) }
            )
            // The pump sends the merged frames under liveOutboxPolicy. awaitPump suspends this
            // handler until the pump finishes.
            startPump(flow)
            awaitPump()
        }
    }

    /**
     * Puts "type" first and then adds the entries. Because map plus replaces duplicate keys, an
     * entry named "type" would override it. For example, buildEventFor("paused", "paused" to p)
     * serialises {"type":"paused","paused":p} and sends it as one binary frame.
     */
    internal fun buildEventFor(type: String, vararg entries: Pair<String, Any?>): SseEvent {
        val payload = Json.mapper.writeValueAsBytes(mapOf("type" to type) + entries)
        return SseEvent.BinaryFrame(payload)
    }
}
