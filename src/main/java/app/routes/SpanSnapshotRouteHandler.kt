/*
 * Reads root, id, trace and span from the path plus an optional snapshot query value, and responds
 * with the result of routes.service.getSpanSnapshot.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

internal class SpanSnapshotRouteHandler(
    private val routes: ObservabilityRoutes
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = runWith(context)

    suspend fun runWith(context: RoutingContext) {
        val call = context.call
        val root = call.param("root")
        val id = call.parameters["id"].orEmpty()
        val trace = call.parameters["trace"].orEmpty()
        val span = call.parameters["span"].orEmpty()
        // snapshot stays nullable, so an absent query value reaches getSpanSnapshot as null,
        // unlike the path values, which default to empty strings.
        val snapshot = call.request.queryParameters["snapshot"]
        call.respondResult(routes.service.getSpanSnapshot(root, id, trace, span, snapshot))
    }
}
