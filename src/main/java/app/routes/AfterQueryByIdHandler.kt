/*
 * Answers the call with what routes.service.sessionServices returns for the root, the path's id
 * and the optional after value.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

class AfterQueryByIdHandler(private val routes: ObservabilityRoutes) : RoutingHandler {
    override suspend fun handle(routingContext: RoutingContext) {
        // A missing id is passed as an empty string, but a missing after query value stays null.
        ResponseWriter.respond(
            routingContext.call,
            routes.service.sessionServices(
                ResponseWriter.rootOf(routingContext.call, "root"),
                routingContext.call.parameters["id"].orEmpty(),
                routingContext.call.request.queryParameters["after"],
            ),
        )
    }
}
