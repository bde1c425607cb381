package app.routes

import com.altatix.cli.controller.app.ProcessListing
import com.altatix.client.Json
import com.altatix.client.request.TraceAttachRequest
import com.altatix.client.request.TraceLaunchRequest
import com.altatix.client.request.TraceSessionRequest
import com.altatix.client.request.TraceStartRequest
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.http.Parameters
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Tracer Routes
 *
 * Handles HTTP and websocket routes for tracer process listing and session management.
 */
class TracerRoutes(
    private val tracer: TraceSessionService,
    /** Recorded-session API. */
    private val recordings: EvidenceStore? = null,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    pollIntervalMs: Long = 3_000L,
    changes: Flow<*> = emptyFlow<Unit>(),
) {
    /**
     * Polls the process listing every [pollIntervalMs] and shares the latest result. A failed
     * listing is reported as an error entry instead of failing the poll.
     */
    internal val processes = ProcessListingPoller(scope, pollIntervalMs) {
        // Only HttpStatusException becomes an error entry, so clients still get a listing with the
        // message. Any other exception escapes the poll body.
        try {
            ProcessListing(processes = tracer.listProcesses(), error = null)
        } catch (e: HttpStatusException) {
            ProcessListing(processes = null, error = e.message)
        }
    }

    // Refreshes the listing whenever [changes] emits.
    init {
        // Property initializers and init blocks run in declaration order, so processes must stay
        // declared above this block or it is still null here. With the default empty flow the
        // collector ends at once, and only the poll interval drives refreshes.
        scope.launch { changes.collect { processes.refresh() } }
    }

    /** The live-listing stream, framed for the websocket. */
    private val liveFlow = processes.updates().map { toFrame(it) }

    /**
     * Both policies are shared by every TracerRoutes instance and every connection.
     */
    companion object {
        /** The recording stream: closes the connection when the outbox overflows. */
        private val streamPolicy = OutboxPolicy(
            maxFrames = 64,
            maxBytes = 8L * 1024 * 1024,
            overflow = Overflow.CLOSE,
        )

        /** The live listing: freshness beats completeness. */
        private val livePolicy = OutboxPolicy(
            maxFrames = 4,
            maxBytes = 2L * 1024 * 1024,
            overflow = Overflow.DROP_OLDEST,
        )
    }

    fun registerRoutes(route: Route) {
        route.apply {
            // Recorded-session routes, registered only when a store is configured.
            recordings?.let { store ->
                fun id(parameters: Parameters) = parameters["id"].orEmpty()
                get("/api/tracer/recordings", RecordingsListHandler(store))
                post("/api/tracer/recordings", StartRecordingRoute(store))
                get("/api/tracer/recordings/{id}", ParamRouteHandler(store, ::id))
                post("/api/tracer/recordings/{id}/stop", StopRecordingRoute(store))
                post("/api/tracer/recordings/{id}/fresh", ParamRouteHandler(store, ::id))
                post("/api/tracer/recordings/{id}/producer", ProducerRouteHandler(store, ::id))
                post("/api/tracer/recordings/{id}/discard", DiscardRecordingRoute(store, ::id))
                get("/api/tracer/recordings/{id}/events", RecordingBytesRouteHandler(store, ::id))
                get(
                    "/api/tracer/recordings/{id}/sources/{connection}/{source}",
                    SourceTextRouteHandler(store, ::id),
                )
                // With Overflow.CLOSE a client that cannot keep up loses the connection rather
                // than silently missing recorded events, up to 64 frames or 8 MiB queued.
                webSocketRoute(
                    "/api/tracer/recordings/{id}/stream",
                    streamPolicy,
                ) { RecordingSocketHandler(::id, store).startSession(this) }
            }

            // Process listing routes
            get("/api/tracer/processes") {
                // This calls the tracer directly instead of the poller, so an HttpStatusException
                // is not turned into an error entry here.
                call.respond(tracer.listProcesses())
            }

            // Forces a new listing poll and returns its result.
            post("/api/tracer/processes/refresh") {
                call.respond(processes.refresh())
            }

            // Live listing: one shared poller drives every connected client.
            webSocketRoute("/api/tracer/processes/live", livePolicy) {
                // Every client collects the same mapped flow. With DROP_OLDEST and capacity 4, a
                // slow client skips stale listings and keeps the newest ones.
                startPump(liveFlow)
                // Hold the connection open until the client disconnects.
                awaitClosed()
            }

            // Trace session routes
            get("/api/tracer/sessions") {
                call.respond(tracer.listSessions())
            }

            get("/api/tracer/sessions/{id}") {
                // A missing id is passed on as an empty string; the tracer decides how to answer
                // it.
                val id = call.parameters["id"] ?: ""
                // Defaults to "project" when the query has no scope.
                val scope = call.request.queryParameters["scope"] ?: "project"
                call.respond(tracer.session(id, scope))
            }

            post("/api/tracer/attach") {
                val request = call.receive(TraceAttachRequest::class.java)
                val result = tracer.attach(
                    pid = request.pid,
                    startedAt = request.startedAt,
                    intervalMs = request.intervalMs,
                    exact = request.exact,
                )
                call.respond(result)
            }

            // Launch a target through the given adapter.
            post("/api/tracer/launch") {
                val request = call.receive(TraceLaunchRequest::class.java)
                val result = tracer.launch(
                    adapter = request.adapter,
                    intervalMs = request.intervalMs,
                )
                call.respond(result)
            }

            // Start a session for an adapter's target.
            post("/api/tracer/start") {
                val request = call.receive(TraceStartRequest::class.java)
                val result = tracer.start(
                    adapter = request.adapter,
                    target = request.target,
                    intervalMs = request.intervalMs,
                    exact = request.exact,
                )
                call.respond(result)
            }

            post("/api/tracer/detach") {
                val request = call.receive(TraceSessionRequest::class.java)
                call.respond(tracer.detach(request.id))
            }

            post("/api/tracer/reset") {
                val request = call.receive(TraceSessionRequest::class.java)
                call.respond(tracer.reset(request.id))
            }

            // Forget a session. Returns the session list after discarding.
            post("/api/tracer/discard") {
                val request = call.receive(TraceSessionRequest::class.java)
                // Discard runs first so the returned list no longer contains the session.
                tracer.discardSession(request.id)
                call.respond(tracer.listSessions())
            }
        }
    }

    /** Frames a live listing as the `type`-tagged JSON envelope on the wire. */
    private fun toFrame(listing: ProcessListing): SseEvent = SseEvent.BinaryFrame(
        Json.mapper.writeValueAsBytes(
            mapOf(
                "type" to "processes",
                "listing" to listing,
            ),
        ),
    )

}
