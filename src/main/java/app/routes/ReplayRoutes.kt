/*
 * Serves the replay and agent HTTP API on a Ktor Route, mapping each path to one call on the
 * replay store, the session client, the move service, or the score and review services built on
 * the store. GET handlers read query strings and swap in defaults when a value is missing or does
 * not parse, and POST handlers decode the body into a request class. The follow path streams steps
 * as named events carrying cursor ids, and the connect path turns a recording into a live session.
 */
package app.routes

import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.client.request.AgentConnectRequest
import com.altatix.client.request.AgentMoveRequest
import com.altatix.client.request.ReplayClearRequest
import com.altatix.client.request.ReplayDeleteMatchingRequest
import com.altatix.client.request.ReplayDeleteRequest
import com.altatix.client.request.ReplayImportRequest
import com.altatix.client.request.ReplaySettingsRequest
import com.altatix.client.request.ReplayStarRequest
import com.altatix.client.request.ReplayStopRequest
import com.altatix.client.request.SessionReviewDecideRequest

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Unless injected, the score and review services are built on the same replay store, and the
 * review service also reads sessionService.model once, at construction.
 */
class ReplayRoutes(
    private val replayService: ReplayStore,
    private val sessionService: AgentClient,
    private val agentService: AgentMoveService,
    private val scoreService: ScoreService = ScoreService(replayService),
    private val reviewService: SessionReviewService = SessionReviewService(replayService, sessionService.model),
) {
    fun registerRoutes(route: Route) {
        route.get("/api/replay/recordings") {
            val filter = RecordingFilter(
                call.queryParam("agent").ifBlank { null },
                call.queryParam("q").ifBlank { null }
            )
            // Blank agent, q or after values become null so the filter and paging treat them as
            // absent, and a missing or non-numeric limit such as "abc" falls back to 50.
            call.respond(replayService.listRecordings(filter, call.queryParam("after").ifBlank { null }, call.queryParam("limit").toIntOrNull() ?: 50))
        }

        route.get("/api/replay/recording") {
            call.respond(replayService.recording(call.queryParam("id")))
        }

        route.get("/api/replay/score") {
            call.respond(scoreService.score(call.queryParam("id")))
        }

        route.get("/api/replay/review") {
            call.respond(reviewService.review(call.queryParam("id")))
        }

        route.post("/api/replay/review/decide") {
            call.respond(reviewService.decide(call.receive(SessionReviewDecideRequest::class.java)))
        }

        route.get("/api/replay/terminal-history") {
            call.respond(replayService.terminalHistory())
        }

        route.post("/api/replay/import") {
            call.respond(replayService.importReplay(call.receive(ReplayImportRequest::class.java).id))
        }

        route.get("/api/replay/steps") {
            // With no usable after, paging starts at 0, and with no usable limit it returns up to
            // 500 steps.
            call.respond(
                replayService.steps(
                    id = call.queryParam("id"),
                    after = call.queryParam("after").toLongOrNull() ?: 0,
                    limit = call.queryParam("limit").toIntOrNull() ?: 500
                )
            )
        }

        route.get("/api/replay/follow") {
            // A non-blank after query value wins over the Last-Event-ID header, so a reconnecting
            // client without after resumes from the header, and a non-numeric cursor restarts from
            // 0.
            val lastEventId = call.queryParam("after").ifBlank { null } ?: call.request.headers["Last-Event-ID"]
            val steps = replayService.followSteps(call.queryParam("id"), lastEventId?.toLongOrNull() ?: 0)
            stream(call) { sink -> steps.collect { (cursor, step) -> with(sink) {
                // A step with seq -1 marks the end of the stream and becomes an end event whose
                // reason is the step text, or "ended" when that is null, while every event carries
                // its cursor as the id.
                if (step.seq == -1L) {
                    send("end", mapOf("reason" to (step.item.text ?: "ended")), cursor.toString())
                } else {
                    send("step", step, cursor.toString())
                }
            } } }
        }

        route.get("/api/replay/file") {
            // A missing or non-numeric seq becomes Long.MAX_VALUE, the largest bound that can be
            // passed to file.
            call.respond(replayService.file(call.queryParam("id"), call.queryParam("path"), call.queryParam("seq").toLongOrNull() ?: Long.MAX_VALUE))
        }

        route.post("/api/replay/star") {
            val request = call.receive(ReplayStarRequest::class.java)
            call.respond(replayService.star(request.id, request.starred))
        }

        route.post("/api/replay/stop") {
            val request = call.receive(ReplayStopRequest::class.java)
            call.respond(replayService.stop(request.id, request.stopped))
        }

        route.post("/api/replay/delete") {
            replayService.deleteReplays(call.receive(ReplayDeleteRequest::class.java).ids)
            // The client gets an empty object, not whatever deleteReplays produced.
            call.respond(emptyMap<String, String>())
        }

        route.post("/api/replay/delete-matching") {
            val request = call.receive(ReplayDeleteMatchingRequest::class.java)
            // Blank agent or words become null, as in the listing filter, and the store's result
            // is returned under the key deleted.
            call.respond(mapOf("deleted" to replayService.deleteMatching(
                RecordingFilter(request.agent?.ifBlank { null }, request.words?.ifBlank { null })
            )))
        }

        route.post("/api/replay/clear") {
            call.respond(replayService.clear(call.receive(ReplayClearRequest::class.java).all))
        }

        route.get("/api/replay/setup") {
            call.respond(replayService.setup())
        }

        route.post("/api/replay/settings") {
            call.respond(replayService.updateSettings(call.receive(ReplaySettingsRequest::class.java)))
        }

        route.post("/api/agent/connect") {
            // Handover must run first, because its agent tab, session id, title, model and steps
            // are what start uses to seed the new session.
            val sourceSession = replayService.handover(call.receive(AgentConnectRequest::class.java).recordingId)
            call.respond(
                sessionService.start(
                    tabId = sourceSession.agentTab,
                    sessionId = sourceSession.sessionId,
                    title = sourceSession.recording.title,
                    model = sourceSession.model,
                    seedSteps = sourceSession.steps
                )
            )
        }

        route.post("/api/agent/move") {
            call.respond(agentService.move(call.receive(AgentMoveRequest::class.java)))
        }

        route.get("/api/agent/move/preview") {
            call.respond(agentService.preview(call.queryParam("sessionId")))
        }
    }
}
