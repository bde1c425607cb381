package app.routes

import com.altatix.workspace.watch.RefMoved

import kotlinx.coroutines.flow.FlowCollector

/** Stateless mapper that converts each [RefMoved] event into a `head-moved` [SseEvent]. */
public class RefMovedMapper(
    private val downstream: FlowCollector<SseEvent>,
    private val routes: BugReviewRoutes
) : FlowCollector<RefMoved> {
    /**
     * Uses the same event name and ref/current keys as PullHeadMovedMapper, with the new position
     * under current.
     */
    override suspend fun emit(value: RefMoved) {
        downstream.emit(
            routes.encodeEvent(
                "head-moved",
                "ref" to value.ref,
                "current" to value.new
            )
        )
    }
}
