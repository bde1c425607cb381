/*
 * Presents an upstream Boolean flow as its own Flow, passing collection through a
 * ForwardingCollector.
 */
package app.routes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BooleanFlowAdapter(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call wraps its own downstream collector in a new ForwardingCollector.
        upstream.collect(ForwardingCollector(collector))
    }
}
