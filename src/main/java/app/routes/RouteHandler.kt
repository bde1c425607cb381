/*
 * Replies to the routed call with the endpoint list from EndpointCatalog.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

internal class RouteHandler(
    private val context: RoutingContext
) {
    suspend fun handle() {
        context.call.ok(EndpointCatalog.endpoints())
    }
}
