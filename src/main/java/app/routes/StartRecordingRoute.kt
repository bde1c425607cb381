/*
 * Handles a start request: the body is read as a RecordingStartRequest, passed to startRecording,
 * and that result is the response; handle only delegates to handleStart.
 */
package app.routes

import com.altatix.client.request.RecordingStartRequest
import io.ktor.server.routing.RoutingContext

class StartRecordingRoute(private val recordingService: EvidenceStore) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = handleStart(context)

    suspend fun handleStart(context: RoutingContext) {
        val call = context.call
        val request = ResponseWriter.receive(
            context.call,
            RecordingStartRequest::class.java
        )
        ResponseWriter.respond(
            call,
            recordingService.startRecording(request)
        )
    }
}
