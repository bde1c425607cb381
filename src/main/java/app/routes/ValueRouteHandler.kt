package app.routes

import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

class ValueRouteHandler(
    private val service: EvidenceStore,
    private val paramExtractor: (Parameters) -> String,
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = handleValue(context)

    suspend fun handleValue(routingContext: RoutingContext) {
        val requestId = paramExtractor(routingContext.call.parameters)
        service.discardRecording(requestId)
        // recordingsState is read only after discardRecording returns, so the discard happens first.
        ResponseWriter.respond(routingContext.call, value = service.recordingsState.value)
    }
}
