/*
 * Exposes profiling over HTTP and WebSocket by passing each request's path, query or body values
 * to one ProfileService method and responding with its result. The live route wraps the service's
 * update flow in ProfileFrameFlow, so each update is sent as a binary JSON frame through a pump
 * under a shared outbox policy.
 */
package app.routes

import com.altatix.client.request.ProfileCommandRequest
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class ProfileRoutes(private val service: ProfileService) {
    fun Route.registerRoutes() {
        get("/api/profile/tools") { call.respond(service.tools()) }
        // A missing id becomes an empty string, and the sampler falls back to "auto" when the
        // query omits it.
        post("/api/profile/configurations/{id}/start") {
            call.respond(
                service.startConfiguration(
                    configurationId = call.parameters["id"].orEmpty(),
                    sampler = call.request.queryParameters["sampler"] ?: "auto",
                )
            )
        }
        post("/api/profile/command") {
            val request = call.receive(ProfileCommandRequest::class.java)
            call.respond(service.runCommand(request.name, request.args, request.cwd, request.sampler))
        }
        get("/api/profile/profiles") { call.respond(service.profiles()) }
        get("/api/profile/profiles/{id}") { call.respond(service.profile(call.parameters["id"].orEmpty())) }
        webSocketRoute("/api/profile/live", policy = outboxPolicy) {
            startPump(ProfileFrameFlow(service.liveProfiles()))
            awaitPump()
        }
    }

    private companion object {
        /**
         * The size argument works out to 16 × 1,048,576 = 16,777,216 bytes; as a companion value,
         * this one policy is shared by every live connection.
         */
        val outboxPolicy = OutboxPolicy(32, 16 * 1_048_576L, Overflow.CLOSE)
    }
}
