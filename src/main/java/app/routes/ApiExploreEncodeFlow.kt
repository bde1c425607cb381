/*
 * Turns a flow of explore responses into binary frames lazily: the upstream flow runs only when
 * the result is collected.
 */
package app.routes

import com.altatix.client.response.TestApiExploreResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun ApiExploreEncodeFlow(flow: Flow<TestApiExploreResponse>): Flow<BinaryFrame> = object : Flow<BinaryFrame> {
    override suspend fun collect(collector: FlowCollector<BinaryFrame>) {
        flow.collect(ApiExploreResponseEncoder(collector));
    }
};
