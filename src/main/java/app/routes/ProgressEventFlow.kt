/*
 * Turns a stream of draft progress responses into server-sent events, sending each as a "progress"
 * message with the response under "progress". Nothing is buffered: each item is emitted downstream
 * as it arrives, until the source completes.
 */
package app.routes

import com.altatix.client.response.DraftProgressResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressEventFlow(
    private val source: Flow<DraftProgressResponse>,
    private val owner: ReviewRoutes
) : Flow<SseEvent> {
    override suspend fun collect(collector: FlowCollector<SseEvent>) {
        source.collect(ProgressEventCollector(collector, owner))
    }

    private class ProgressEventCollector(
        private val collector: FlowCollector<SseEvent>,
        private val owner: ReviewRoutes
    ) : FlowCollector<DraftProgressResponse> {
        override suspend fun emit(value: DraftProgressResponse) {
            collector.emit(owner.typedMessage("progress", "progress" to value))
        }
    }
}
