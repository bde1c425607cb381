/*
 * Turns a request's path and query values into a getBuckets call on routes.service and responds
 * with its result.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

internal class BucketsRouteHandler(
    private val routes: ObservabilityRoutes
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = runWith(context)

    suspend fun runWith(context: RoutingContext) {
        val call = context.call
        val queryParameters = call.request.queryParameters
        val root = call.param("root")
        val id = call.parameters["id"].orEmpty()
        val sourceRef = queryParameters["sourceRef"]
        val service = queryParameters["service"]
        // Values above Int.MAX_VALUE are clamped before toInt, so 5000000000 becomes 2147483647;
        // when longParam yields null, the count defaults to 60.
        val buckets = queryParameters.longParam("buckets")?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 60
        call.respondResult(routes.service.getBuckets(root, id, sourceRef, service, buckets))
    }
}
