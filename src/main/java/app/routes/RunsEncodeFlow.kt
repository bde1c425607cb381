/*
 * Lazily maps a flow of run maps to binary frames, one frame per upstream map.
 */
package app.routes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun RunsEncodeFlow(flow: Flow<Map<*, *>>): Flow<BinaryFrame> = object : Flow<BinaryFrame> {
    override suspend fun collect(collector: FlowCollector<BinaryFrame>) {
        flow.collect(RunsEncoder(collector))
    }
}
