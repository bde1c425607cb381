/*
 * Maps the editor's /api/code requests onto CodeService, plus one agent listing onto AgentService:
 * each handler reads a query parameter or a JSON body, calls one service method and answers its
 * result as JSON. Exceptions thrown by a service or by a handler pass out of the handler
 * unchanged.
 */
package app.routes

import com.altatix.client.request.DeleteFileRequest
import com.altatix.client.request.SaveFileRequest
import com.altatix.client.request.UndoEditRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.util.Base64

internal class CodeFileRoutes(
    private val codeService: CodeService,
    private val agentService: AgentService,
) {
    /**
     * Each handler is registered on the given route, so its path gains whatever prefix that route
     * has.
     */
    fun registerRoutes(route: Route) {
        route.get("/api/code/file") {
            val path = call.requireParameter("path")
            call.respondJson(codeService.readFile(path))
        }
        route.post("/api/code/save") {
            // Save and picture pass 15_000_000 to the receive helpers, while delete and undo use
            // their default.
            val body = call.receiveJson(SaveFileRequest::class.java, 15_000_000)
            call.respondJson(codeService.saveFile(body.path, body.text, body.version))
        }
        route.post("/api/code/picture") {
            val body = call.receiveJsonTree(15_000_000)
            // A missing path is passed on as an empty string, so savePicture must handle it.
            val path = body.get("path")?.asString().orEmpty()
            // Invalid base64 becomes a 422; a missing field decodes as an empty string into zero
            // bytes, which still reach savePicture.
            val bytes = runCatching {
                val encoded = body.get("base64")?.asString().orEmpty()
                Base64.getDecoder().decode(encoded)
            }
                .getOrElse { throw ApiException(422, "The picture is not base64.") }
            // The stored path is wrapped in an object under "path".
            call.respondJson(mapOf("path" to codeService.savePicture(path, bytes)))
        }
        route.post("/api/code/delete") {
            val body = call.receiveJson(DeleteFileRequest::class.java)
            call.respondJson(codeService.deleteFile(body.path, body.version))
        }
        route.post("/api/code/undo") {
            val body = call.receiveJson(UndoEditRequest::class.java)
            call.respondJson(codeService.undoEdit(body.id))
        }
        route.get("/api/code/edit") {
            call.respondJson(codeService.getEdit(call.requireParameter("id")))
        }
        route.get("/api/code/edits") {
            // A limit that is not a number falls back to 50 edits instead of failing the request.
            call.respondJson(codeService.listEdits(call.requireParameter("limit").toIntOrNull() ?: 50))
        }
        route.get("/api/code/agents") {
            call.respondJson(agentService.listAgents())
        }
    }
}
