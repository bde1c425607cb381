/*
 * Fetches one trace by passing the root, the path's id and trace segments and the after query
 * value to routes.service.traceById.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

class TraceByIdHandler(private val routes: ObservabilityRoutes) : RoutingHandler {
    override suspend fun handle(routingContext: RoutingContext) {
        // A missing id or trace becomes an empty string, while a missing after stays null.
        ResponseWriter.respond(
            routingContext.call,
            routes.service.traceById(
                ResponseWriter.rootOf(routingContext.call, "root"),
                routingContext.call.parameters["id"].orEmpty(),
                routingContext.call.parameters["trace"].orEmpty(),
                routingContext.call.request.queryParameters["after"],
            ),
        )
    }
}
