package app.routes

import com.altatix.codereview.github.PullHeadMoved

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that maps each [PullHeadMoved] event to a `head-moved` event. */
public class PullHeadMovedFlow(
    private val upstream: Flow<PullHeadMoved>,
    private val routes: BugReviewRoutes
) : Flow<SseEvent> {
    /**
     * Each collect builds a fresh mapper around the collector, so upstream runs once per
     * subscriber.
     */
    override suspend fun collect(collector: FlowCollector<SseEvent>) {
        upstream.collect(PullHeadMovedMapper(collector, routes))
    }
}
