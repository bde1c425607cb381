/*
 * Turns a stream of review-test responses into progress events, applying the mapping anew for each
 * collector.
 */
package app.routes

import com.altatix.client.response.ReviewTestResponse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that maps each [ReviewTestResponse] to a `progress` event. */
public class ProgressFlow(
    private val upstream: Flow<ReviewTestResponse>,
    private val routes: BugReviewRoutes
) : Flow<SseEvent> {
    override suspend fun collect(collector: FlowCollector<SseEvent>) {
        // Nothing runs until collection, and each collect call collects upstream again.
        upstream.collect(ProgressMapper(collector, routes))
    }
}
