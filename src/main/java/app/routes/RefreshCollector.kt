/*
 * Flow collector that refreshes the session's index view on each emission and ignores the emitted
 * string.
 */
package app.routes

import kotlinx.coroutines.flow.FlowCollector

private class RefreshCollector(
    private val session: ReviewSession,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        session.indexView.refresh()
    }
}
