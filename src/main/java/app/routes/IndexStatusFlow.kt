/*
 * Wraps a source flow of index status responses so that its collectors receive only responses in
 * the "ready" state.
 */
package app.routes

import com.altatix.client.response.IndexStatusResponse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IndexStatusFlow(
    private val source: Flow<IndexStatusResponse>,
) : Flow<IndexStatusResponse> {
    override suspend fun collect(collector: FlowCollector<IndexStatusResponse>) {
        source.collect(ReadyStateCollector(collector))
    }
}
