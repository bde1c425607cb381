/*
 * Turns each change response from the source into a bare Unit signal, discarding its content, so
 * downstream only learns that something changed.
 */
package app.routes

import com.altatix.client.response.ChangesResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChangesSignalFlow(private val source: Flow<ChangesResponse>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(object : FlowCollector<ChangesResponse> {
            override suspend fun emit(value: ChangesResponse) {
                collector.emit(Unit)
            }
        })
    }
}
