package app.routes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each revision of the source flow to a binary frame.
internal class RevisionFlow(private val source: Flow<Long>) : Flow<SseEvent.BinaryFrame> {
    /**
     * Each collection re-collects the source; frames keep source order, one per revision.
     */
    override suspend fun collect(collector: FlowCollector<SseEvent.BinaryFrame>) {
        source.collect(RevisionFrameMapper(collector))
    }
}
