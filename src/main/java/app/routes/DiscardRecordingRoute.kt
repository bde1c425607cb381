package app.routes

import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

class DiscardRecordingRoute(
    private val service: EvidenceStore,
    private val paramExtractor: (Parameters) -> String,
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = handleDiscard(context)

    suspend fun handleDiscard(routingContext: RoutingContext) {
        val requestId = paramExtractor(routingContext.call.parameters)
        service.discardRecording(requestId)
        // recordingsState is read only after discardRecording returns, so the answer no longer lists
        // the discarded recording.
        ResponseWriter.respond(routingContext.call, value = service.recordingsState.value)
    }
}
