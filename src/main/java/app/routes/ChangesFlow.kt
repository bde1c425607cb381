/*
 * Re-emits only the change responses from the source that either reset or touch a non-directory
 * path PathFilter accepts, dropping every other batch; each collect subscribes to the source
 * again.
 */
package app.routes

import com.altatix.client.response.ChangesResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChangesFlow(private val source: Flow<ChangesResponse>) : Flow<ChangesResponse> {
    override suspend fun collect(collector: FlowCollector<ChangesResponse>) {
        source.collect(object : FlowCollector<ChangesResponse> {
            override suspend fun emit(value: ChangesResponse) {
                // Pass on resets and batches that touch at least one accepted file
                if (value.reset || value.changes.any { !it.directory && PathFilter.accepts(it.path) }) {
                    // Suspends until the downstream collector handles the value, so upstream is
                    // held back meanwhile.
                    collector.emit(value)
                }
            }
        })
    }
}
