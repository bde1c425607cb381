/*
 * Re-emits the active reviews on each tick and then pauses, which limits how often the list is
 * refreshed.
 */
package app.routes

import com.altatix.client.response.ActiveReviewResponse

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Throttle block: emits active reviews then sleeps 250 ms. */
internal class ThrottledReviewCollector(
    private val collector: FlowCollector<List<ActiveReviewResponse>>,
    private val routes: BugReviewRoutes
) : FlowCollector<Long> {

    suspend fun emitThrottled(tick: Long) {
        collector.emit(routes.activeReviews())
        // The pause suspends the upstream collection, and because ActiveReviewsLambda conflates
        // the ticks, any that arrive meanwhile collapse to the latest one.
        delay(250L)
    }

    override suspend fun emit(value: Long) {
        emitThrottled(value)
    }
}
