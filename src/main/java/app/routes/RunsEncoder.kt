/*
 * Encodes each runs map as one JSON binary frame sent downstream.
 */
package app.routes

import com.altatix.client.Json
import kotlinx.coroutines.flow.FlowCollector

fun RunsEncoder(collector: FlowCollector<BinaryFrame>): FlowCollector<Map<*, *>> {
    return object : FlowCollector<Map<*, *>> {
        override suspend fun emit(value: Map<*, *>) {
            // Keys are dropped and the values are sent as an array in iteration order, so {a=r1,
            // b=r2} gives "runs":[r1,r2] and an empty map gives "runs":[].
            val bytes =
                Json.mapper.writeValueAsBytes(
                    mapOf(
                        "type" to "runs",
                        "runs"
                        to value.values.toList()
                    )
                )
            collector.emit(BinaryFrame(bytes))
        }
    }
}
