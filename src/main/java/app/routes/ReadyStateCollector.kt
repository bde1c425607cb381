/*
 * Forwards to the downstream collector only index status responses in the ready state, and drops
 * all others.
 */
package app.routes

import com.altatix.client.response.IndexStatusResponse

import kotlinx.coroutines.flow.FlowCollector

class ReadyStateCollector(
    private val downstream: FlowCollector<IndexStatusResponse>,
) : FlowCollector<IndexStatusResponse> {
    override suspend fun emit(value: IndexStatusResponse) {
        // This is an exact, case-sensitive match, so "Ready" is dropped.
        if (value.state == "ready") {
            downstream.emit(value)
        }
    }
}
