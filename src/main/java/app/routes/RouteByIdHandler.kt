/*
 * Passes the root and the path's id to routes.service.deleteCapture and writes its result; a
 * missing id is sent as an empty string.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

class RouteByIdHandler(private val routes: ObservabilityRoutes) : RoutingHandler {
    override suspend fun handle(routingContext: RoutingContext) {
        ResponseWriter.respond(
            routingContext.call,
            routes.service.deleteCapture(ResponseWriter.rootOf(routingContext.call, "root"), routingContext.call.parameters["id"].orEmpty()),
        )
    }
}
