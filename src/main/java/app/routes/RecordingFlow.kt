/*
 * Exposes a recording-response flow as an SseEvent flow. Collection finishes only when the source
 * flow completes, and each collect call collects the source again through a RecordingCollector.
 */
package app.routes

import com.altatix.client.response.DebugRecordingResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecordingFlow(
    private val source: Flow<DebugRecordingResponse>,
    private val routes: DebugRoutes,
) : Flow<SseEvent> {
    override suspend fun collect(collector: FlowCollector<SseEvent>) {
        source.collect(RecordingCollector(collector, routes))
    }
}
