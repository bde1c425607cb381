/*
 * Flow collector that closes the session's workspace view on each emission and ignores the emitted
 * string.
 */
package app.routes

import kotlinx.coroutines.flow.FlowCollector

private class CloseCollector(
    private val session: ReviewSession,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        session.workspaceView.close()
    }
}
