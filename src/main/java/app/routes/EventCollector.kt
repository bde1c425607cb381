/*
 * Adapts a collector of binary frames so it accepts NotebookEvents, turning each event into bytes
 * with Json.mapper and emitting them as one frame.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.notebook.NotebookEvent
import kotlinx.coroutines.flow.FlowCollector

internal class EventCollector(
    private val collector: FlowCollector<SseEvent.BinaryFrame>,
) : FlowCollector<NotebookEvent> {
    override suspend fun emit(value: NotebookEvent) {
        collector.emit(SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(value)))
    }
}
