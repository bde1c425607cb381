/*
 * Encodes each scan response as one JSON binary frame and emits it downstream before the next
 * response is taken.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.response.TestScanResponse
import kotlinx.coroutines.flow.FlowCollector

fun ScanResponseEncoder(collector: FlowCollector<BinaryFrame>): FlowCollector<TestScanResponse> {
    return object : FlowCollector<TestScanResponse> {
        override suspend fun emit(value: TestScanResponse) {
            // Produces {"type":"scan","scan":<response>}, the same envelope shape as the other
            // encoders but with its own tag.
            val bytes =
                Json.mapper.writeValueAsBytes(
                    mapOf(
                        "type" to "scan",
                        "scan"
                        to value
                    )
                );
            collector.emit(BinaryFrame(bytes));
        }
    }
};
