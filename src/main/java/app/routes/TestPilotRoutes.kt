/*
 * Exposes chat-driven test sessions over HTTP and WebSockets, turning each request into one call
 * on the injected chat service and answering with its result as JSON. Path values pass through
 * requireParam first, so a missing or blank value fails with a 400 RunException before the service
 * or the request body is touched. Pictures are served from files chosen by the injected path
 * resolver. The two socket routes stream either screen frames from the injected flow factory or
 * chat state from the service's observe flow, each under its own outbox policy kept in the
 * companion.
 */
package app.routes

import com.altatix.automator.spec.ScreenFrame
import com.altatix.client.Json
import com.altatix.client.request.TestChatConfirmRequest
import com.altatix.client.request.TestChatMessageRequest
import com.altatix.client.request.TestChatStartRequest
import com.altatix.client.request.TestChatWatchRequest
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Keeps no mutable state of its own; every handler reads only these constructor collaborators and
 * the companion policies.
 */
internal class TestPilotRoutes(
    private val chatService: TestChatService,
    private val pathResolver: (String, String) -> Path?,
    private val screenFlowFactory: (String) -> Flow<ScreenFrame>,
) {

    fun registerRoutes(route: Route) {
        route.post("/api/testpilot/projects/{project}/chats") {
            // The project is checked before the body is read, so a blank project is rejected
            // without parsing any JSON.
            val project = call.parameters.requireParam("project")
            val request = call.receiveJson(TestChatStartRequest::class.java)
            call.respondJson(chatService.start(project, request))
        }
        route.get("/api/testpilot/chats/{id}") {
            call.respondJson(chatService.get(call.parameters.requireChatId()))
        }
        route.post("/api/testpilot/chats/{id}/messages") {
            val id = call.parameters.requireChatId()
            val request = call.receiveJson(TestChatMessageRequest::class.java)
            call.respondJson(chatService.sendMessage(id, request))
        }
        route.post("/api/testpilot/chats/{id}/confirm") {
            val id = call.parameters.requireChatId()
            val request = call.receiveJson(TestChatConfirmRequest::class.java)
            call.respondJson(chatService.confirm(id, request))
        }
        route.post("/api/testpilot/chats/{id}/rerun") {
            val id = call.parameters.requireChatId()
            call.respondJson(chatService.rerun(id))
        }
        route.post("/api/testpilot/chats/{id}/fix") {
            val id = call.parameters.requireChatId()
            call.respondJson(chatService.fix(id))
        }
        route.post("/api/testpilot/chats/{id}/watch") {
            val id = call.parameters.requireChatId()
            val request = call.receiveJson(TestChatWatchRequest::class.java)
            call.respondJson(chatService.watch(id, request))
        }
        route.post("/api/testpilot/chats/{id}/stop") {
            val id = call.parameters.requireChatId()
            // The fixed {"stopped": true} body is sent only after stop returns without throwing.
            chatService.stop(id)
            call.respondJson(mapOf("stopped" to true))
        }
        route.post("/api/testpilot/chats/{id}/close") {
            val id = call.parameters.requireChatId()
            chatService.close(id)
            call.respondJson(mapOf("closed" to true))
        }
        route.get("/api/testpilot/chats/{id}/pictures/{name}") {
            val id = call.parameters.requireChatId()
            val name = call.parameters.requireParam("name")
            // Any null from the resolver becomes a bare 404. Otherwise the file is sent with a PNG
            // content type, whatever its name.
            val path = pathResolver(id, name)
            if (path == null) {
                call.respond(HttpStatusCode.NotFound)
                return@get
            }
            call.respond(LocalPathContent(path, ContentType.Image.PNG))
        }
        route.webSocketRoute("/api/testpilot/chats/{id}/screen", screenOutbox) {
            val id = call.parameters.requireChatId()
            // The result is discarded, so this call matters only for any exception it raises
            // before the frame flow is created.
            chatService.get(id)
            val frames = screenFlowFactory(id)
            // Each frame goes out as a JSON page header followed by the JPEG bytes.
            launchCollect(
                flow {
                    // Each frame yields two events in a fixed order, header first, so the client
                    // can pair every header with the binary that follows it.
                    frames.collect { frame ->
                        emit(
                            SseEvent.BinaryFrame(
                                Json.mapper.writeValueAsBytes(
                                    mapOf(
                                        "type" to "page",
                                        "url" to frame.url,
                                        "width" to frame.width,
                                        "height" to frame.height,
                                    ),
                                ),
                            ),
                        )
                        emit(SseEvent.JpegEvent(frame.jpeg))
                    }
                },
            )
            awaitCollect()
        }
        route.webSocketRoute("/api/testpilot/chats/{id}/live", liveOutbox) {
            val id = call.parameters.requireChatId()
            // Each chat state is wrapped as {"type": "chat", "chat": state} and serialised with
            // the shared mapper. Unlike the screen route, no separate get call runs first.
            val updates = chatService.observe(id)
                .map { state ->
                    SseEvent.BinaryFrame(
                        Json.mapper.writeValueAsBytes(
                            mapOf("type" to "chat", "chat" to state),
                        ),
                    )
                }
            launchCollect(updates)
            awaitCollect()
        }
    }

    private fun Parameters.requireChatId(): String = requireParam("id")

    /**
     * Path values arrive decoded, so a request to /chats/%20/rerun gives " ", which is blank and
     * throws RunException(400, "id is required.").
     */
    private fun Parameters.requireParam(name: String): String =
        this[name]?.takeIf { it.isNotBlank() } ?: throw RunException(400, "$name is required.")

    companion object {
        // Policy for the chat-state socket. Its first argument is 2, and it passes 8L * 1024 *
        // 1024 = 8,388,608 with DROP_OLDEST.
        private val liveOutbox = OutboxPolicy(
            2,
            8L * 1024 * 1024,
            Overflow.DROP_OLDEST,
        )
        // Differs from liveOutbox only in its first argument, 6 instead of 2.
        private val screenOutbox = OutboxPolicy(
            6,
            8L * 1024 * 1024,
            Overflow.DROP_OLDEST,
        )
    }
}
