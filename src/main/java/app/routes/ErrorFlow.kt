/*
 * Emits exactly one "error" event with a fixed unavailability message, then completes; each
 * collection repeats that single event.
 */
package app.routes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ErrorFlow(
    private val routes: BugReviewRoutes
) : Flow<SseEvent?> {
    override suspend fun collect(collector: FlowCollector<SseEvent?>) {
        collector.emit(
            routes.encodeEvent("error", "message" to "iOS Simulator live screen is unavailable on this machine.")
        )
    }
}
