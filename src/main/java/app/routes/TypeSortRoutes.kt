/*
 * Maps four GET paths onto TypeSortService calls: workspace and library type loads plus a semantic
 * highlight, each returned through ResponseWriter.respond, and a library stream handed to
 * ResponseWriter.respondStream with emitGroup as its emitter.
 */
package app.routes

import com.altatix.client.response.TypeSortGroupResponse
import com.altatix.highlighter.TypeSortOrigin
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

class TypeSortRoutes(
    private val service: TypeSortService,
) {
    fun registerRoutes(route: Route) {
        route.get("/api/highlight/types/workspace") {
            ResponseWriter.respond(call, service.load(TypeSortOrigin.WORKSPACE))
        }
        route.get("/api/highlight/types/libraries") {
            ResponseWriter.respond(call, service.load(TypeSortOrigin.LIBRARIES))
        }
        // Only the LIBRARIES origin has a streaming route.
        route.get("/api/highlight/types/libraries/stream") {
            ResponseWriter.respondStream(
                context = call,
                flow = service.stream(TypeSortOrigin.LIBRARIES),
                emitter = EventSink::emitGroup,
            )
        }
        route.get("/api/highlight/semantic") {
            // orEmpty turns a missing path parameter into an empty string, so highlight always
            // receives a non-null value.
            val filePath = call.request.queryParameters["path"].orEmpty()
            ResponseWriter.respond(call, service.highlight(filePath))
        }
    }
}

/**
 * Sends the group as an event named "group".
 */
private fun EventSink.emitGroup(group: TypeSortGroupResponse) {
    sendEvent("group", group)
}
