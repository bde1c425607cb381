package app.routes

import kotlinx.coroutines.flow.FlowCollector

private class ActiveItemsCollector(
    private val collector: FlowCollector<Frame?>,
    private val routes: BugReviewRoutes
) : FlowCollector<List<Any?>> {
    /**
     * Each list is forwarded whole as "items", empty lists included; no filtering or
     * deduplication.
     */
    override suspend fun emit(value: List<Any?>) {
        collector.emit(encodeEventFor(routes, "active", "items" to value))
    }
}
