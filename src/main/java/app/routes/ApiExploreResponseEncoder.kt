/*
 * Encodes each explore response as one JSON binary frame and passes it straight to the downstream
 * collector, one frame per response.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.response.TestApiExploreResponse
import kotlinx.coroutines.flow.FlowCollector

fun ApiExploreResponseEncoder(collector: FlowCollector<BinaryFrame>): FlowCollector<TestApiExploreResponse> {
    return object : FlowCollector<TestApiExploreResponse> {
        override suspend fun emit(value: TestApiExploreResponse) {
            // Yields bytes shaped like {"type":"api-explore","explore":{...}}; an error while
            // serializing propagates out of emit.
            val body =
                Json.mapper.writeValueAsBytes(
                    mapOf(
                        "type" to "api-explore",
                        "explore"
                        to value
                    )
                );
            collector.emit(BinaryFrame(body));
        }
    }
};
