/*
 * Turns each item list from the source into one event by collecting it through
 * ActiveItemsCollector.
 */
package app.routes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ActiveItemsFlow(private val source: Flow<List<Any?>>, private val routes: BugReviewRoutes) : Flow<SseEvent?> {
    override suspend fun collect(collector: FlowCollector<SseEvent?>) =
        source.collect(ActiveItemsCollector(collector, routes))
}
