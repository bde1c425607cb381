/*
 * Turns each DebugRecordingResponse into one SseEvent named "recording", built by DebugRoutes.
 * Each emit waits for the downstream emit, so a slow consumer also slows the source.
 */
package app.routes

import com.altatix.client.response.DebugRecordingResponse
import kotlinx.coroutines.flow.FlowCollector

class RecordingCollector(
    private val downstream: FlowCollector<SseEvent>,
    private val routes: DebugRoutes,
) : FlowCollector<DebugRecordingResponse> {
    override suspend fun emit(value: DebugRecordingResponse) {
        downstream.emit(routes.buildEventFor("recording", "recording" to value))
    }
}
