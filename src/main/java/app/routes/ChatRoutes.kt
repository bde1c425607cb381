/*
 * Serves the chat HTTP endpoints and a binary WebSocket that streams chat updates. Each HTTP
 * handler checks the path id with requireChatId, reads the body through ResponseWriter.receive
 * (with a byte cap where one is given), calls one of two CanvasChatService instances, and writes
 * the result with ResponseWriter.respond. Delete, run and stop go to boardService; all other calls
 * go to chatService. The socket first confirms the chat exists, then pushes each chatFlow emission
 * as a JSON frame under a shared outbox policy.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.chat.model.ChatBoard
import com.altatix.supercanvas.chat.model.ChatCreate
import com.altatix.supercanvas.chat.model.ChatRun
import com.altatix.supercanvas.chat.model.ChatSave
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import app.routes.SseEvent.BinaryFrame
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.websocket.CloseReason
import kotlinx.coroutines.flow.map

/** Super Canvas chat routes and the live chat socket. */
class ChatRoutes(
    private val chatService: CanvasChatService,
    private val boardService: CanvasChatService,
) {
    fun registerRoutes(route: Route) {
        route.get("/api/supercanvas/chats") {
            ResponseWriter.respond(call, chatService.list())
        }
        route.post("/api/supercanvas/chats") {
            ResponseWriter.respond(call, chatService.create(ResponseWriter.receive<ChatCreate>(call)))
        }
        route.get("/api/supercanvas/chats/{id}") {
            // A missing or blank id fails with 404 before any service call or body read.
            val id = requireChatId(call.parameters["id"])
            ResponseWriter.respond(call, chatService.get(id))
        }
        route.put("/api/supercanvas/chats/{id}") {
            val id = requireChatId(call.parameters["id"])
            // The save body is read with an 8,000,000-byte cap.
            ResponseWriter.respond(call, chatService.update(id, ResponseWriter.receive<ChatSave>(call, maxBytes = 8_000_000)))
        }
        route.delete("/api/supercanvas/chats/{id}") {
            val id = requireChatId(call.parameters["id"])
            boardService.delete(id)
            // The fixed deleted=true body is sent only if delete returns without throwing.
            ResponseWriter.respond(call, mapOf("deleted" to true))
        }
        route.post("/api/supercanvas/chats/{id}/run") {
            val id = requireChatId(call.parameters["id"])
            ResponseWriter.respond(call, boardService.run(id, ResponseWriter.receive<ChatRun>(call)))
        }
        route.post("/api/supercanvas/chats/{id}/stop") {
            val id = requireChatId(call.parameters["id"])
            ResponseWriter.respond(call, boardService.stop(id))
        }
        route.post("/api/supercanvas/chats/{id}/pictures") {
            val id = requireChatId(call.parameters["id"])
            ResponseWriter.respond(
                call,
                chatService.addPicture(id, ResponseWriter.receive<CanvasAssetUpload>(call, maxBytes = 21_000_000)),
            )
        }
        route.post("/api/supercanvas/chats/{id}/boards") {
            val id = requireChatId(call.parameters["id"])
            ResponseWriter.respond(
                call,
                chatService.addBoard(id, ResponseWriter.receive<ChatBoard>(call, maxBytes = 8_000_000)),
            )
        }
        route.webSocketBinary(
            "/api/supercanvas/chats/{id}/live",
            outboxPolicy = outboxPolicy,
        ) {
            // This route does not use requireChatId, so a missing parameter is passed on as an
            // empty string and chatService.get alone decides whether the chat exists.
            val id = call.parameters["id"].orEmpty()
            // On HttpStatusException the client gets one gone frame and a normal close, and the
            // handler returns before subscribing; other exceptions are not caught here.
            try {
                chatService.get(id)
            } catch (e: HttpStatusException) {
                send(BinaryFrame(Json.mapper.writeValueAsBytes(mapOf("type" to "gone"))))
                close(CloseReason.Codes.NORMAL, "That chat is not in this folder.")
                return@webSocketBinary
            }
            // Each emitted chat is wrapped as {"type":"chat","chat":...} and serialized; map is
            // lazy, so serialization happens only as frames are collected.
            val frames = chatService.chatFlow(id).map {
                BinaryFrame(Json.mapper.writeValueAsBytes(mapOf("type" to "chat", "chat" to it)))
            }
            collectInto(frames)
            awaitCollect()
        }
    }

    /**
     * Returns the id unchanged when it is non-blank; null, empty or whitespace-only ids throw a
     * 404.
     */
    private fun requireChatId(id: String?): String =
        id?.takeIf { it.isNotBlank() }
            ?: throw HttpStatusException(404, "That board chat is not in this folder.")

    private companion object {
        // All live sockets share this policy: at most 4 queued frames or 16 × 1024 × 1024 =
        // 16,777,216 bytes. On overflow the oldest queued frame is dropped, so a slow client loses
        // older updates rather than newer ones.
        val outboxPolicy = OutboxPolicy(
            maxFrames = 4,
            maxBytes = 16L * 1024 * 1024,
            overflow = Overflow.DROP_OLDEST,
        )
    }
}
