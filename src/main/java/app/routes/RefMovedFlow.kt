package app.routes

import com.altatix.workspace.watch.RefMoved

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that maps each [RefMoved] event to a `head-moved` event. */
public class RefMovedFlow(
    private val upstream: Flow<RefMoved>,
    private val routes: BugReviewRoutes
) : Flow<SseEvent> {
    /**
     * Each collect wraps the collector in a new mapper, so upstream is collected once per
     * subscriber.
     */
    override suspend fun collect(collector: FlowCollector<SseEvent>) {
        upstream.collect(RefMovedMapper(collector, routes))
    }
}
