package app.routes

import io.ktor.server.routing.RoutingContext

internal class OperationsRouteHandler(
    private val routes: ObservabilityRoutes
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = runWith(context)

    suspend fun runWith(context: RoutingContext) {
        val call = context.call
        val queryParameters = call.request.queryParameters
        val root = call.param("root")
        val id = call.parameters["id"].orEmpty()
        // Unlike the other handlers, absent sourceRef or service become empty strings, so
        // getOperations never receives null.
        val sourceRef = queryParameters["sourceRef"].orEmpty()
        val service = queryParameters["service"].orEmpty()
        call.respondResult(routes.service.getOperations(root, id, sourceRef, service))
    }
}
