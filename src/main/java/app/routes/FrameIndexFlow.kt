package app.routes

import com.altatix.client.response.IndexStatusResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the root of every index status of the source flow.
internal class FrameIndexFlow(
    private val flow: Flow<IndexStatusResponse>,
) : Flow<String> {
    override suspend fun collect(
        collector: FlowCollector<String>,
    ) {
        // Each collect re-collects the source in order; errors and cancellation propagate
        // unchanged.
        flow.collect { value -> collector.emit(value.root) }
    }
}
