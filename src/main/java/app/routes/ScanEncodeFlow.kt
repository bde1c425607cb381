/*
 * Turns a flow of scan responses into binary frames lazily, collecting the upstream flow anew each
 * time the result is collected.
 */
package app.routes

import com.altatix.client.response.TestScanResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun ScanEncodeFlow(flow: Flow<TestScanResponse>): Flow<BinaryFrame> = object : Flow<BinaryFrame> {
    override suspend fun collect(collector: FlowCollector<BinaryFrame>) {
        flow.collect(ScanResponseEncoder(collector));
    }
};
