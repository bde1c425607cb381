/*
 * Responds with the store's full list of recordings and reads no parameters.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

class RecordingsListHandler(
    private val service: EvidenceStore,
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = handleList(context)

    suspend fun handleList(routingContext: RoutingContext) {
        ResponseWriter.respond(routingContext.call, service.listRecordings())
    }
}
