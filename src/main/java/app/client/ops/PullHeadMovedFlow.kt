/*
 * Converts pull head-move events into review events lazily, mapping each item through
 * PullHeadMovedMapper when the flow is collected.
 */
package app.client.ops

import com.altatix.codereview.github.PullHeadMoved
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PullHeadMovedFlow(
    private val flow: Flow<PullHeadMoved>,
    private val source: ReviewSource,
) : Flow<ReviewEvent> {
    override suspend fun collect(collector: FlowCollector<ReviewEvent>) {
        flow.collect(PullHeadMovedMapper(collector, source))
    }
}
