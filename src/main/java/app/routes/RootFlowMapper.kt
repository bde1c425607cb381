/*
 * Maps an IndexStatusResponse flow to a flow of root strings. Each collect subscribes upstream
 * again through RootEmitCollector, so the roots pass through in order.
 */
package app.routes

import com.altatix.client.response.IndexStatusResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RootFlowMapper(
    private val flow: Flow<IndexStatusResponse>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(RootEmitCollector(collector))
    }
}
