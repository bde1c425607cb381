package app.routes

import com.altatix.notebook.NotebookEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the kernel's typed [NotebookEvent]s to binary frames, each holding one event serialized as JSON.
 */
internal class EventFlow(private val flow: Flow<NotebookEvent>) : Flow<SseEvent.BinaryFrame> {
    /**
     * Each collect starts a new collection of the kernel flow; nothing is buffered here.
     */
    override suspend fun collect(collector: FlowCollector<SseEvent.BinaryFrame>) {
        flow.collect(EventCollector(collector))
    }
}
