/*
 * Answers a request by taking an id from the call parameters, fetching that recording from the
 * store, and writing the stored recording as the response.
 */
package app.routes

import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

class ParamRouteHandler(
    private val service: EvidenceStore,
    private val paramExtractor: (Parameters) -> String,
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = handleRoute(context)

    suspend fun handleRoute(routingContext: RoutingContext) {
        val call = routingContext.call
        val id = paramExtractor(routingContext.call.parameters)
        val stored = service.getRecording(id)
        ResponseWriter.respond(call, stored)
    }
}
