/*
 * Maps each pull head-move into a "head-moved" review event for the source.
 */
package app.client.ops

import com.altatix.codereview.github.PullHeadMoved
import kotlinx.coroutines.flow.FlowCollector

class PullHeadMovedMapper(
    private val collector: FlowCollector<ReviewEvent>,
    private val source: ReviewSource,
) : FlowCollector<PullHeadMoved> {
    override suspend fun emit(value: PullHeadMoved) {
        // Carries the branch as ref, the pull number, and the new head as current; the old head is
        // dropped.
        collector.emit(
            ReviewSource.event(
                source, "head-moved",
                "ref" to value.branch, "pullRequest" to value.number,
                "current" to value.to,
            ),
        )
    }
}
