/*
 * Calls routes.service.stopSession for the path's id, then replies with an empty map.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

class EmptyMapByIdHandler(private val routes: ObservabilityRoutes) : RoutingHandler {
    override suspend fun handle(routingContext: RoutingContext) {
        val call = routingContext.call
        val root = ResponseWriter.rootOf(call, "root")
        // This runs before respond, so if stopSession throws, no empty-map reply is written.
        routes.service.stopSession(root, call.parameters["id"].orEmpty())
        ResponseWriter.respond(call, emptyMap<String, String>())
    }
}
