/*
 * Wraps each emitted item list as an "active" event under key "items" and forwards it downstream.
 */
package app.routes

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveItemsCollector(
    private val collector: FlowCollector<SseEvent?>,
    private val routes: BugReviewRoutes
) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        collector.emit(routes.encodeEvent("active", "items" to value))
    }
}
