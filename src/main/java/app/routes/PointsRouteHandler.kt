package app.routes

import io.ktor.server.routing.RoutingContext

internal class PointsRouteHandler(
    private val routes: ObservabilityRoutes
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = runWith(context)

    suspend fun runWith(context: RoutingContext) {
        val call = context.call
        val queryParameters = call.request.queryParameters
        val root = call.param("root")
        val id = call.parameters["id"].orEmpty()
        // sourceRef and service stay nullable, so an absent query parameter reaches getPoints as
        // null, not as an empty string.
        val sourceRef = queryParameters["sourceRef"]
        val service = queryParameters["service"]
        call.respondResult(routes.service.getPoints(root, id, sourceRef, service))
    }
}
