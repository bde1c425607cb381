/*
 * Adapts a String collector to IndexStatusResponse values by forwarding only each response's root
 * field.
 */
package app.routes

import com.altatix.client.response.IndexStatusResponse
import kotlinx.coroutines.flow.FlowCollector

internal class RootEmitCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<IndexStatusResponse> {
    override suspend fun emit(value: IndexStatusResponse) = collector.emit(value.root)
}
