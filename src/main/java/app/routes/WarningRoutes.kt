/*
 * Serves the warning-sweep API as Ktor routes. Each HTTP handler resolves the open folder through
 * requireFolder, passes it with the request body or query parameters to WarningService, and writes
 * the result as JSON. Two websocket routes turn flows of lists into binary JSON frames, each
 * tagged with a "type" field. They pump those frames to the client under one shared outbox policy.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.request.SweepFixRequest
import com.altatix.client.request.SweepOpenRequest
import com.altatix.client.request.SweepUndoRequest
import com.altatix.client.response.BuildFoundResponse
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WarningRoutes(
    private val service: WarningService,
    private val folderProvider: () -> Path?,
    private val listProvider: suspend () -> List<String>,
    private val foundFlow: Flow<List<BuildFoundResponse>>,
) {
    fun registerRoutes(route: Route) {
        route.get("/api/warnings") {
            val folder = requireFolder()
            call.respondJson(service.listWarnings(folder))
        }

        route.post("/api/warnings/open") {
            // The body is parsed before the folder check here, so a malformed body fails first;
            // the fix route checks the folder first.
            val req = call.receiveJson(SweepOpenRequest::class.java)
            val folder = requireFolder()
            // listProvider is invoked on every request, so each sweep receives the backend list as
            // it is at that moment.
            call.respondJson(service.openSweep(folder, listProvider(), req.scope, req.scan, req.units))
        }

        route.post("/api/warnings/fix") {
            val folder = requireFolder()
            val backends = listProvider()
            val req = call.receiveJson(SweepFixRequest::class.java)
            call.respondJson(service.fixWarnings(folder, backends, req.warnings))
        }

        route.post("/api/warnings/stop") {
            val folder = requireFolder()
            call.respondJson(service.stop(folder))
        }

        route.post("/api/warnings/undo") {
            val folder = requireFolder()
            val request = call.receiveJson(SweepUndoRequest::class.java)
            call.respondJson(service.undoFix(folder, request.path))
        }

        route.get("/api/warnings/fix") {
            // A missing or blank path is rejected with 400 before the folder is checked.
            val path = call.parameters["path"]?.takeUnless { it.isBlank() }
                ?: throw HttpStatusException(400, "Say which file's fix to show.")
            val folder = requireFolder()
            // An optional parameter: when it is absent or blank, null is passed on to getFix.
            val sweepId = call.parameters["sweep"]?.takeUnless { it.isBlank() }
            call.respondJson(service.getFix(folder, path, sweepId))
        }

        route.get("/api/warnings/history") {
            val folder = requireFolder()
            call.respondJson(service.history(folder))
        }

        route.get("/api/warnings/sweep") {
            val id = call.parameters["id"]?.takeUnless { it.isBlank() }
                ?: throw HttpStatusException(400, "Say which sweep to show.")
            val folder = requireFolder()
            call.respondJson(service.getSweep(folder, id))
        }

        route.webSocketRoute("/api/warnings/watch", outboxPolicy) {
            startPump(SweepFrameFlow(service.sweepFlow()))
            // The handler stays here while the pump runs, so the stream lasts as long as the
            // socket.
            awaitClosed()
        }

        route.webSocketRoute("/api/warnings/found", outboxPolicy) {
            startPump(FoundFrameFlow(foundFlow))
            awaitClosed()
        }
    }

    /**
     * Evaluated on each call rather than cached, so a folder opened or closed between requests
     * takes effect at once; with no folder open, the request gets 409.
     */
    private fun requireFolder(): Path = folderProvider()
        ?: throw HttpStatusException(409, "Open a folder to sweep its warnings.")

    companion object {
        // Both websocket routes share this policy. The second argument is 16 × 1024 × 1024 =
        // 16,777,216 bytes, and overflow drops the oldest entries.
        private val outboxPolicy = OutboxPolicy(16, 16L * 1024 * 1024, Overflow.DROP_OLDEST)
    }

    // Wraps each list of sweeps in a typed JSON message for the socket.
    private class SweepFrameFlow<T>(private val source: Flow<List<T>>) : Flow<SseEvent.BinaryFrame> {
        /**
         * Nothing is read from the source until the pump collects this flow, and each collect
         * starts a separate collection of the source.
         */
        override suspend fun collect(collector: FlowCollector<SseEvent.BinaryFrame>) {
            source.collect(SweepFrameCollector(collector))
        }
    }

    /**
     * Each emitted list becomes one frame shaped like {"type":"sweeps","sweeps":[...]}; an empty
     * list still sends a frame with an empty array.
     */
    private class SweepFrameCollector<T>(private val collector: FlowCollector<SseEvent.BinaryFrame>) : FlowCollector<List<T>> {
        override suspend fun emit(value: List<T>) {
            val bytes = Json.mapper.writeValueAsBytes(mapOf("type" to "sweeps", "sweeps" to value))
            collector.emit(SseEvent.BinaryFrame(bytes))
        }
    }

    // Wraps each list of found builds in a typed JSON message for the socket.
    private class FoundFrameFlow(private val source: Flow<List<BuildFoundResponse>>) : Flow<SseEvent.BinaryFrame> {
        override suspend fun collect(collector: FlowCollector<SseEvent.BinaryFrame>) {
            source.collect(FoundFrameCollector(collector))
        }
    }

    /**
     * Same framing as for sweeps, but the type is "found" and the list sits under the "found" key.
     */
    private class FoundFrameCollector(private val collector: FlowCollector<SseEvent.BinaryFrame>) : FlowCollector<List<BuildFoundResponse>> {
        override suspend fun emit(value: List<BuildFoundResponse>) {
            val bytes = Json.mapper.writeValueAsBytes(mapOf("type" to "found", "found" to value))
            collector.emit(SseEvent.BinaryFrame(bytes))
        }
    }
}
