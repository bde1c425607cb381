/*
 * Maps each workspace ref move into a "head-moved" review event, the same event name the pull
 * mapper uses.
 */
package app.client.ops

import com.altatix.workspace.watch.RefMoved
import kotlinx.coroutines.flow.FlowCollector

class RefMovedMapper(
    private val collector: FlowCollector<ReviewEvent>,
    private val source: ReviewSource,
) : FlowCollector<RefMoved> {
    override suspend fun emit(value: RefMoved) {
        // Sets no pullRequest key, unlike the pull head-move mapper.
        collector.emit(
            ReviewSource.event(
                source, "head-moved", "ref" to value.ref, "current" to value.new,
            ),
        )
    }
}
