package app.routes

import com.altatix.client.Json
import com.altatix.mcp.McpExchange
import com.altatix.mcp.McpService
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * HTTP surface for the Model Context Protocol endpoint.
 *
 * One path serves all three methods:
 *  - `POST` a JSON-RPC message; the service's reply is sent back with its status,
 *    or `202 Accepted` when there is no reply body.
 *  - `GET` answers 405, since the server sends nothing unprompted.
 *  - `DELETE` a session: 204 when the service knows it, 404 otherwise.
 *
 * A non-blank `folder` query parameter is handed to the service with the message.
 */
class McpRoutes(
    private val service: McpService,
    private val path: String = "/api/mcp",
) {
    fun registerRoutes(route: Route) {
        route.post(path) {
            // A blank `folder`, or an empty one, reaches the service as null.
            val exchange: McpExchange =
                service.handle(
                    frame = call.receiveText(),
                    sessionId = call.request.headers[MCP_SESSION_HEADER],
                    folder = call.queryParam("folder").takeUnless { it.isBlank() },
                )

            // Set before either respond call, since headers cannot be added once the response is
            // sent.
            exchange.session?.let { call.response.header(MCP_SESSION_HEADER, it) }
            val body = exchange.body
            // With no body, 202 is sent and `exchange.status` is ignored.
            if (body == null) {
                call.respond(HttpStatusCode.Accepted)
            } else {
                call.respondText(Json.write(body), ContentType.Application.Json, HttpStatusCode.fromValue(exchange.status))
            }
        }

        // This server never pushes unprompted, so the stream is absent by design.
        route.get(path) {
            // HTTP expects an Allow header alongside a 405.
            call.response.header(HttpHeaders.Allow, "POST, DELETE")
            throw HttpStatusException(
                405,
                "This server sends nothing unprompted: POST JSON-RPC messages here.",
            )
        }

        route.delete(path) {
            // A missing header and an unknown session both end as false through `== true`, so each
            // gets 404 rather than an error.
            val live = call.request.headers[MCP_SESSION_HEADER]?.let { service.endSession(it) } == true
            call.respond(if (live) HttpStatusCode.NoContent else HttpStatusCode.NotFound)
        }
    }

    companion object {
        private const val MCP_SESSION_HEADER = "Mcp-Session-Id"
    }
}
