package app.routes

import com.altatix.client.response.ActiveReviewResponse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.conflate

/**
 * Feeds a collector the active reviews:
 * 1. Emits the current list of active reviews immediately.
 * 2. Collects the conflated [ticks] Flow and re-emits the active reviews
 *    on every tick, waiting 250 ms after each emission.
 */
internal class ActiveReviewsLambda(
    private val routes: BugReviewRoutes,
    private val ticks: Flow<Long>
) {
    suspend fun collectWith(collector: FlowCollector<List<ActiveReviewResponse>>) {
        // Sent before any tick so a new subscriber gets the list without waiting.
        collector.emit(routes.activeReviews())
        // While the collector is delaying, conflate keeps only the newest tick, so a burst of
        // ticks causes one refresh.
        ticks.conflate().collect(ThrottledReviewCollector(collector, routes))
    }
}
