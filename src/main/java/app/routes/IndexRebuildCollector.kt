/*
 * Flow collector that rebuilds the session's index on each emission and ignores the emitted
 * string.
 */
package app.routes

import kotlinx.coroutines.flow.FlowCollector

private class IndexRebuildCollector(
    private val session: ReviewSession,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        session.indexer.rebuild()
    }
}
