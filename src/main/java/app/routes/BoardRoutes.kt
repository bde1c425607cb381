/*
 * Maps HTTP endpoints for cloud boards and their panels onto BoardService calls, plus one
 * WebSocket endpoint that streams live reads. Each handler takes the `root` query parameter and,
 * where the path has one, the board id. It decodes a request body under a size limit passed to
 * receive, calls a single service method and responds with that method's result. The live endpoint
 * turns each service emission into a JSON frame tagged by a `type` field. It sends those frames
 * under the outbox policy from the companion object.
 */
package app.routes

import app.routes.boards.BoardService
import com.altatix.client.Json
import com.altatix.client.request.cloud.board.CloudBoardCreateRequest
import com.altatix.client.request.cloud.board.CloudBoardLayoutRequest
import com.altatix.client.request.cloud.board.CloudBoardReadRequest
import com.altatix.client.request.cloud.board.CloudBoardUpdateRequest
import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.CloudPanelUpdateRequest
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Routes for cloud boards and their panels, plus a WebSocket that
 * pushes the board's reads as they change.
 */
class BoardRoutes(private val service: BoardService) {

    /**
     * Extension on Route, so it must be called with this instance in scope, for example via
     * with(boardRoutes). Each path here is registered relative to the route it is invoked on.
     */
    fun Route.registerRoutes() {
        // ─────────────────────────────────────────────────────────────
        // Collection.
        // ─────────────────────────────────────────────────────────────

        get("/api/cloud/boards") {
            val root = call.stringParam("root")
            call.respond(service.listBoards(root))
        }

        post("/api/cloud/boards") {
            // The receive limit here is 256_000, the largest in this file; board updates and
            // id-based reads use 4_000, and panel and layout bodies use 32_000.
            val body = call.receive(CloudBoardCreateRequest::class.java, 256_000)
            // A blank `root` query parameter falls back to the body's root.
            val root = call.stringParam("root").ifBlank { body.root.orEmpty() }
            // Example: `?root=` with a body root of "x" resolves to "x"; if the body root is null
            // too, an empty string is passed on.
            call.respond(service.createBoard(root, body))
        }

        // Templates, filtered by connection, service, resources and an
        // optional region (a blank region counts as none).
        get("/api/cloud/boards/templates") {
            // Repeated and comma form both accepted: ?resources=a&resources=b
            val resources = call.request.queryParameters.getAll("resources")
                .orEmpty().flatMap { it.split(',') }
            // Example: `?resources=a,b&resources=c` gives [a, b, c], while `?resources=` gives a
            // single empty string. Absent connection or service values become empty strings.
            val resp = service.listTemplates(
                connectionId = call.request.queryParameters["connection"].orEmpty(),
                service = call.request.queryParameters["service"].orEmpty(),
                resources = resources,
                region = call.request.queryParameters["region"]?.takeIf { it.isNotBlank() },
            )
            call.respond(resp)
        }

        // Reads a board described by the request body rather than by a
        // stored id.
        post("/api/cloud/boards/read") {
            val root = call.stringParam("root")
            // Same request type as the per-board read below, but that route allows only 4_000
            // where this one allows 256_000.
            val body = call.receive(CloudBoardReadRequest::class.java, 256_000)
            call.respond(service.readBoard(root, body))
        }

        // ─────────────────────────────────────────────────────────────
        // Per-board.
        // ─────────────────────────────────────────────────────────────

        get("/api/cloud/boards/{id}") {
            val root = call.stringParam("root")
            // requireBoardId throws before the service is reached, so no service method ever sees
            // a missing or blank board id.
            val id = call.requireBoardId()
            call.respond(service.getBoard(root, id))
        }

        patch("/api/cloud/boards/{id}") {
            val root = call.stringParam("root")
            val id = call.requireBoardId()
            val body = call.receive(CloudBoardUpdateRequest::class.java, 4_000)
            call.respond(service.updateBoard(root, id, body))
        }

        delete("/api/cloud/boards/{id}") {
            val root = call.stringParam("root")
            call.respond(service.deleteBoard(root, call.requireBoardId()))
        }

        post("/api/cloud/boards/{id}/panels") {
            val root = call.stringParam("root")
            val id = call.requireBoardId()
            val body = call.receive(CloudPanelRequest::class.java, 32_000)
            call.respond(service.createPanel(root, id, body))
        }

        patch("/api/cloud/boards/{id}/panels/{panel}") {
            val root = call.stringParam("root")
            val id = call.requireBoardId()
            // Unlike the board id, the panel id is not checked here; an absent value reaches the
            // service as an empty string.
            val panelId = call.parameters["panel"].orEmpty()
            val body = call.receive(CloudPanelUpdateRequest::class.java, 32_000)
            call.respond(service.updatePanel(root, id, panelId, body))
        }

        delete("/api/cloud/boards/{id}/panels/{panel}") {
            val root = call.stringParam("root")
            val id = call.requireBoardId()
            val panelId = call.parameters["panel"].orEmpty()
            call.respond(service.deletePanel(root, id, panelId))
        }

        post("/api/cloud/boards/{id}/layout") {
            val root = call.stringParam("root")
            val id = call.requireBoardId()
            val body = call.receive(CloudBoardLayoutRequest::class.java, 32_000)
            call.respond(service.layoutBoard(root, id, body))
        }

        post("/api/cloud/boards/{id}/read") {
            val root = call.stringParam("root")
            val id = call.requireBoardId()
            val body = call.receive(CloudBoardReadRequest::class.java, 4_000)
            // Only the window field of the body is used; any other fields in it are ignored by
            // this route.
            val window = body.window
            call.respond(service.readWindow(root, id, window))
        }

        // Push channel: each frame is a `read` event carrying a
        // CloudBoardReadResponse. An HttpStatusException from the stream
        // becomes a final `gone` frame with the error message; any other
        // failure is rethrown.
        webSocketRoute("/api/cloud/boards/{id}/live", defaultPolicy) {
            val root = call.stringParam("root")
            // This route reads the id directly rather than through requireBoardId, so a blank id
            // goes to liveFlow instead of producing a 404.
            val id = call.parameters["id"].orEmpty()
            // Example frame: {"type":"read","read":{…response…}}.
            val flow = service.liveFlow(root, id).map { response ->
                buildEvent("read", "read" to response)
            }.catch { error ->
                if (error is HttpStatusException) {
                    emit(buildEvent("gone", "error" to error.message))
                } else throw error
            }
            startCollect(this, flow)
            awaitCollect(this)
        }

    }

    /**
     * Returns the {id} path segment, throwing HttpStatusException with 404 when it is absent or
     * blank (for example all spaces).
     */
    private fun ApplicationCall.requireBoardId(): String =
        parameters["id"]?.takeIf { it.isNotBlank() }
            ?: throw HttpStatusException(404, "Say which board.")

    private fun buildEvent(name: String, vararg extras: Pair<String, Any?>): SseEvent.BinaryFrame {
        // The map is built with "type" first and then the extras. An extra also keyed "type" would
        // replace it, because later pairs win in map addition.
        val payload = mapOf("type" to name) + extras
        // Example: buildEvent("gone", "error" to "x") yields the bytes of
        // {"type":"gone","error":"x"}.
        val bytes = Json.mapper.writeValueAsBytes(payload)
        return SseEvent.BinaryFrame(bytes)
    }

    private companion object {
        // At most two queued frames and a 32 MiB byte cap per subscriber;
        // when full, the oldest frame is dropped.
        private val defaultPolicy =
            OutboxPolicy(
                2,
                32L * 1024 * 1024,
                Overflow.DROP_OLDEST,
            )
    }
}
