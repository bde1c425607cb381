/*
 * Turns each review test response into a "progress" event from the given source, with the response
 * stored under the key "progress".
 */
package app.client.ops

import com.altatix.client.response.ReviewTestResponse
import kotlinx.coroutines.flow.FlowCollector

class ProgressMapper(
    private val collector: FlowCollector<ReviewEvent>,
    private val source: ReviewSource,
) : FlowCollector<ReviewTestResponse> {
    override suspend fun emit(value: ReviewTestResponse) {
        collector.emit(ReviewSource.event(source, "progress", "progress" to value))
    }
}
