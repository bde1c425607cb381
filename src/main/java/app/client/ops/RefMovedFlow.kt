/*
 * Adapts workspace ref moves into review events, mapping each item through RefMovedMapper when the
 * flow is collected.
 */
package app.client.ops

import com.altatix.workspace.watch.RefMoved
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefMovedFlow(
    private val flow: Flow<RefMoved>,
    private val source: ReviewSource,
) : Flow<ReviewEvent> {
    override suspend fun collect(collector: FlowCollector<ReviewEvent>) {
        flow.collect(RefMovedMapper(collector, source))
    }
}
