/*
 * Maps the investigator HTTP endpoints onto InvestigatorService. Each POST reads a JSON body of a
 * request type, and each GET reads query parameters. Either way, the service result goes back
 * through ResponseWriter. The live websocket wraps the service's progress flow so that each
 * progress item becomes a JSON binary frame, sent through a bounded outbox.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.investigator.CaseNoteRequest
import com.altatix.client.investigator.CheckRequest
import com.altatix.client.investigator.EngageRequest
import com.altatix.client.investigator.InvestigationIdRequest
import com.altatix.client.investigator.InvestigationProgress
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.client.investigator.SceneRequest
import com.altatix.client.investigator.VerdictRequest
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class InvestigatorRoutes(
    private val service: InvestigatorService,
) {
    fun registerRoutes(route: Route) {
        route.post("/api/investigator/scene") {
            val request = ResponseWriter.receive(call, SceneRequest::class.java)
            val result = service.scene(request)
            ResponseWriter.respond(call, result)
        }

        route.post("/api/investigator/start") {
            // Start is the only route that passes receive a third argument, 42_000_000. The other
            // routes use the two-argument form.
            val request = ResponseWriter.receive(call, InvestigationRequest::class.java, 42_000_000)
            val result = service.start(request)
            ResponseWriter.respond(call, result)
        }

        route.post("/api/investigator/stop") {
            val request = ResponseWriter.receive(call, InvestigationIdRequest::class.java)
            // Stop passes only root to the service, although the same request type also carries
            // the id that delete uses.
            val result = service.stop(request.root)
            ResponseWriter.respond(call, result)
        }

        route.get("/api/investigator/list") {
            val root = ResponseWriter.queryParam(call, "root")
            // A non-numeric page such as "abc" makes toIntOrNull return null, so the listing falls
            // back to page 0.
            val page = ResponseWriter.queryParam(call, "page").toIntOrNull() ?: 0
            val result = service.list(root, page)
            ResponseWriter.respond(call, result)
        }

        route.get("/api/investigator/detail") {
            val root = ResponseWriter.queryParam(call, "root")
            val id = ResponseWriter.queryParam(call, "id")
            val result = service.detail(root, id)
            ResponseWriter.respond(call, result)
        }

        route.post("/api/investigator/delete") {
            val request = ResponseWriter.receive(call, InvestigationIdRequest::class.java)
            val result = service.delete(request.root, request.id)
            ResponseWriter.respond(call, result)
        }

        route.post("/api/investigator/engage") {
            val request = ResponseWriter.receive(call, EngageRequest::class.java)
            val result = service.engage(request)
            ResponseWriter.respond(call, result)
        }

        route.post("/api/investigator/verdict") {
            val request = ResponseWriter.receive(call, VerdictRequest::class.java)
            val result = service.verdict(request)
            ResponseWriter.respond(call, result)
        }

        route.post("/api/investigator/check") {
            val request = ResponseWriter.receive(call, CheckRequest::class.java)
            val result = service.check(request)
            ResponseWriter.respond(call, result)
        }

        route.post("/api/investigator/note") {
            val request = ResponseWriter.receive(call, CaseNoteRequest::class.java)
            val result = service.note(request)
            ResponseWriter.respond(call, result)
        }

        // Each connection calls service.progress() for its own flow. The pump is started before it
        // is awaited.
        webSocketRoute(route, "/api/investigator/live", liveOutboxPolicy) {
            val flow = service.progress()
            startPump(ProgressFlow(flow))
            awaitPump()
        }
    }

    /**
     * Collecting this flow collects the wrapped progress flow and converts every item on the way.
     * The wrapping adds no buffering of its own.
     */
    private class ProgressFlow(
        private val flow: Flow<InvestigationProgress>,
    ) : Flow<BinaryFrame> {
        override suspend fun collect(collector: FlowCollector<BinaryFrame>) {
            flow.collect(ProgressJsonCollector(collector))
        }
    }

    /**
     * Emit suspends while the downstream collector is busy, so the pump's pace carries back to the
     * progress flow.
     */
    private class ProgressJsonCollector(
        private val collector: FlowCollector<BinaryFrame>,
    ) : FlowCollector<InvestigationProgress> {
        override suspend fun emit(value: InvestigationProgress) {
            val payload = mapOf(
                "type" to "progress",
                "progress" to value,
            )
            // If serialization throws, the exception propagates out of emit and out of the
            // enclosing collect, which ends the stream.
            collector.emit(BinaryFrame(Json.mapper.writeValueAsBytes(payload)))
        }
    }

    companion object {
        /**
         * This one policy, shared by every live connection, caps the outbox at 8 frames or 2 *
         * 1024 * 1024 = 2,097,152 bytes. On overflow it applies DROP_OLDEST.
         */
        private val liveOutboxPolicy = OutboxPolicy(
            maxFrames = 8,
            maxBytes = 2L * 1024 * 1024,
            overflow = Overflow.DROP_OLDEST,
        )
    }
}
