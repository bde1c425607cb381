/*
 * Exposes an agent client over HTTP by mapping each /api/agent path to one AgentClient call,
 * reading input from query parameters or a typed request body. Most handlers send the call's
 * result back as a single reply. Send and events instead stream turn events, through the private
 * streamEvents, which tags each event with its numeric id so a client that reconnects can hand
 * that id back.
 */
package app.routes

import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.request.AgentProviderRequest
import com.altatix.client.request.AgentRevertRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSessionIdRequest
import com.altatix.client.request.AgentSettingsRequest
import com.altatix.client.request.AgentSteerRequest

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class AgentRoutes(private val service: AgentClient) {

    /**
     * The paths are added to the given route's own path, so passing a nested route changes every
     * URL below.
     */
    fun registerRoutes(route: Route) {
        route.get("/api/agent/providers") {
            // fresh is true only when the query value is exactly "1"; a missing value, "true" or
            // "0" all give false.
            respond(call, service.listProviders(call.request.queryParameters["fresh"] == "1"))
        }
        route.get("/api/agent/launch") { respond(call, service.launchState()) }
        route.post("/api/agent/launch") {
            val body = receive(call, AgentLaunchRequest::class.java)
            respond(call, service.launch(body))
        }
        route.get("/api/agent/health") { respond(call, service.health()) }
        route.get("/api/agent/mcp") { respond(call, service.mcp()) }
        route.post("/api/agent/restart") {
            val body = receive(call, AgentProviderRequest::class.java)
            respond(call, service.restart(body.provider))
        }
        route.get("/api/agent/limits") { respond(call, service.limits()) }
        route.get("/api/agent/sessions") { respond(call, service.sessions()) }
        route.get("/api/agent/session") {
            val id = queryParam(call, "id")
            respond(call, service.getSession(id))
        }
        route.post("/api/agent/session/delete") {
            val body = receive(call, AgentSessionIdRequest::class.java)
            service.deleteSession(body.sessionId)
            // deleteSession's result isn't used here, so the client gets an empty map as its
            // reply, as with stop and steer.
            respond(call, emptyMap<String, String>())
        }

        // Streaming turn relay
        route.post("/api/agent/send") {
            // Send and steer pass 60_000_000 as receive's third argument and decide passes 20_000,
            // while the other handlers use receive's default.
            val body = receive(call, AgentSendRequest::class.java, 60_000_000)
            // Only the turn id from the returned pair is needed, to choose which turn's events to
            // stream.
            val (_, turnId) = service.send(body)
            // No resume point is given, since this client has not yet received any event of the
            // turn it just started.
            streamEvents(call, turnId, null)
        }
        route.get("/api/agent/events") {
            // Resume point: the "after" query parameter, else the SSE Last-Event-ID header
            val lastEventIdStr = queryParam(call, "after").ifBlank { null } ?: header(call, "Last-Event-ID")
            // A missing or non-numeric value becomes null, so "abc" streams with no resume point
            // while "42" passes 42 as the resume point.
            val lastEventId = lastEventIdStr?.toIntOrNull()
            val turnId = queryParam(call, "turn")
            // The turn is checked before any stream opens, so an unknown id fails with
            // AGENT_TURN_NOT_FOUND.
            if (!service.hasTurn(turnId)) {
                throw AgentException("AGENT_TURN_NOT_FOUND", "That turn is no longer available to follow. Open the session to see it.")
            }
            streamEvents(call, turnId, lastEventId)
        }
        route.post("/api/agent/stop") {
            val body = receive(call, AgentSessionIdRequest::class.java)
            service.stop(body.sessionId)
            respond(call, emptyMap<String, String>())
        }
        route.post("/api/agent/decide") {
            val body = receive(call, AgentDecisionRequest::class.java, 20_000)
            respond(call, service.decide(body))
        }
        route.post("/api/agent/settings") {
            val body = receive(call, AgentSettingsRequest::class.java)
            respond(call, service.settings(body))
        }
        route.post("/api/agent/steer") {
            val body = receive(call, AgentSteerRequest::class.java, 60_000_000)
            service.steer(body)
            respond(call, emptyMap<String, String>())
        }
        route.post("/api/agent/handoff") {
            val body = receive(call, AgentSessionIdRequest::class.java)
            respond(call, service.handoff(body.sessionId))
        }
        route.post("/api/agent/sync") {
            val body = receive(call, AgentSessionIdRequest::class.java)
            respond(call, service.sync(body.sessionId))
        }
        route.post("/api/agent/revert") {
            val body = receive(call, AgentRevertRequest::class.java)
            respond(call, service.revert(body))
        }

    }

    /**
     * Builds the event flow for one turn and hands it to the other streamEvents overload, which
     * Kotlin selects by the flow argument.
     */
    private suspend fun streamEvents(
        call: ApplicationCall,
        turnId: String?,
        afterId: Int?
    ) {
        val flow = service.events(turnId, afterId)
        // Each item pairs an event number with the event. The event's type names the SSE event,
        // the event itself is the data, and the number becomes the id: an item numbered 7 is sent
        // with id "7", which /events can read back from Last-Event-ID.
        streamEvents(call, flow) { sink, pair ->
            sink.emit(event = pair.second.type, data = pair.second, id = pair.first.toInt().toString())
        }
    }
}

