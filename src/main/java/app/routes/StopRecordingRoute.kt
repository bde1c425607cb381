/*
 * Handles a stop request by calling stopRecording, which takes no request input, and responding
 * with its result.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

class StopRecordingRoute(private val recordingService: EvidenceStore) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = handleStop(context)

    suspend fun handleStop(context: RoutingContext) {
        val call = context.call
        ResponseWriter.respond(call, recordingService.stopRecording())
    }
}
