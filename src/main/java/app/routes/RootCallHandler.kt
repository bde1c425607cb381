/*
 * Replies with whatever routes.service.listCaptures returns for the root that
 * ResponseWriter.rootOf takes from the call under the "root" key.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

class RootCallHandler(private val routes: ObservabilityRoutes) : RoutingHandler {
    override suspend fun handle(routingContext: RoutingContext) {
        ResponseWriter.respond(routingContext.call, routes.service.listCaptures(ResponseWriter.rootOf(routingContext.call, "root")))
    }
}
