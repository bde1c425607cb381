/*
 * Exposes terminal operations as HTTP endpoints and a WebSocket stream, and hands all the terminal
 * work to TerminalService. JSON bodies are read with ResponseWriter.receive and answered with
 * ResponseWriter.respond. The stream route runs two loops on one socket. A launched coroutine
 * forwards the terminal's outbox to the client, while the handler turns client messages into
 * writes and resizes. It cancels the forwarder when client input ends.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.request.TerminalFolderRequest
import com.altatix.client.request.TerminalFoldersRequest
import com.altatix.client.request.TerminalKillRequest
import com.altatix.client.request.TerminalOpenRequest
import com.altatix.websocket.OutboxPolicy
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.websocket.CloseReason
import kotlinx.coroutines.launch

class TerminalRoutes(private val service: TerminalService) {

    fun registerRoutes(route: Route) {
        route.get("/api/terminal") { ResponseWriter.respond(call, service.terminals()) }

        route.post("/api/terminal") {
            val request = ResponseWriter.receive(call, TerminalOpenRequest::class.java)
            val opened = service.open(request.cols, request.rows, request.vi)
            // An optional opening command is typed into the new terminal, ended with a carriage return.
            // A blank command types nothing.
            val command = request.input?.takeIf { it.isNotBlank() && it.length < 4000 }
            if (command != null) {
                service.write(opened.id, command.trimEnd() + "\r")
            }
            ResponseWriter.respond(call, opened)
        }

        route.post("/api/terminal/kill") {
            val request = ResponseWriter.receive(call, TerminalKillRequest::class.java)
            service.kill(request.id)
            // Answers with the list as it stands after the kill.
            ResponseWriter.respond(call, service.terminals())
        }

        route.post("/api/terminal/folders") {
            val request = ResponseWriter.receive(call, TerminalFoldersRequest::class.java)
            ResponseWriter.respond(call, service.listFolders(request.cwd, request.names))
        }

        // A folder that cannot be read answers 404.
        route.post("/api/terminal/folder") {
            val request = ResponseWriter.receive(call, TerminalFolderRequest::class.java)
            val folder = service.readFolder(request.cwd, request.name)
                ?: throw TerminalException(404, "That folder cannot be read.")
            ResponseWriter.respond(call, folder)
        }

        route.webSocket("/api/terminal/{id}/stream", outboxPolicy) {
            // A missing id becomes an empty string, which is passed to service.outbox like any
            // other id.
            val id = call.parameters["id"].orEmpty()
            val frames = try {
                service.outbox(id)
            } catch (err: TerminalException) {
                // If the service rejects the id, the socket closes with the exception's message
                // before any frame is sent.
                close(CloseReason.Codes.CANNOT_ACCEPT, err.message.orEmpty())
                return@webSocket
            }

            // The client is told a replay follows, then the shell's frames are forwarded.
            val pump = launch {
                send(SseEvent.BinaryFrame("""{"type":"replay"}"""))
                frames.collect { frame ->
                    when (frame) {
                        is ShellEvent.Snapshot -> send(SseEvent.BinaryFrame(frame.bytes))
                        ShellEvent.Live -> send(SseEvent.BinaryFrame("""{"type":"live"}"""))
                        is ShellEvent.Exit -> send(SseEvent.BinaryFrame("""{"type":"exit","code":${frame.code}}"""))
                        // Falling behind ends the whole socket, and no frames are skipped.
                        ShellEvent.Overflow ->
                            close(CloseReason.Codes.TRY_AGAIN_LATER, "The page fell behind the shell's output.")
                    }
                }
            }

            try {
                incoming.collect { event ->
                    if (event !is SseEvent.BinaryFrame) return@collect
                    val message = runCatching { Json.mapper.readTree(event.bytes) }.getOrNull() ?: return@collect
                    // Unknown message types do nothing. A resize that lacks cols or rows uses 80
                    // or 24 for the missing value.
                    when (message.get("type")?.asString()) {
                        "input" -> message.get("data")?.asString()?.let { service.write(id, it) }
                        "resize" -> service.resize(id, message.get("cols")?.asInt() ?: 80, message.get("rows")?.asInt() ?: 24)
                    }
                }
            } finally {
                // Stops forwarding shell output once the socket's incoming frames end or fail.
                pump.cancel()
            }
        }
    }

    companion object {
        /**
         * Because it is held in the companion, every instance of this class uses the same policy
         * for its stream route.
         */
        private val outboxPolicy = OutboxPolicy()
    }
}
