/*
 * Turns each revision into a JSON frame of type "overview" and passes it downstream.
 */
package app.routes

import com.altatix.client.Json
import kotlinx.coroutines.flow.FlowCollector

class OverviewRevisionCollector<T>(
    private val collector: FlowCollector<BinaryFrame>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values that are not a Number throw ClassCastException.
        val rev = (value as Number).toLong()
        val bytes = Json.mapper.writeValueAsBytes(
            mapOf("type" to "overview", "revision" to rev)
        )
        collector.emit(BinaryFrame(bytes))
    }
}
