/*
 * Wraps a flow of live problems snapshots as a flow of binary frames, encoding each snapshot only
 * as the source is collected.
 */
package app.routes

import com.altatix.client.response.LiveProblemsResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProblemsFlow(
    private val source: Flow<LiveProblemsResponse>,
) : Flow<SseEvent.BinaryFrame> {
    override suspend fun collect(collector: FlowCollector<SseEvent.BinaryFrame>) {
        source.collect(ProblemsCollector(collector))
    }
}
