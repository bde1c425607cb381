/*
 * Reads root and id from the path and responds with what routes.service.getDependencies returns
 * for them.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

internal class IdRouteHandler(
    private val routes: ObservabilityRoutes
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = runWith(context)

    suspend fun runWith(context: RoutingContext) {
        val call = context.call
        val root = call.param("root")
        // A missing id becomes an empty string.
        val id = call.parameters["id"].orEmpty()
        call.respondResult(routes.service.getDependencies(root, id))
    }
}
