/*
 * Narrows a stream of pull head-move events to those that concern one ref and repo.
 */
package app.client.ops

import com.altatix.codereview.github.PullHeadMoved
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HeadMovedFilterFlow(
    private val flow: Flow<PullHeadMoved>,
    private val ref: String,
    private val source: ReviewSource,
    private val repo: String,
) : Flow<PullHeadMoved> {
    override suspend fun collect(collector: FlowCollector<PullHeadMoved>) {
        // A new filter wraps each downstream collector, so no state carries over from one
        // collection to the next.
        flow.collect(HeadMovedFilter(collector, ref, source, repo))
    }
}
