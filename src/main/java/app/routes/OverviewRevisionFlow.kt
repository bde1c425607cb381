package app.routes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the overview revision counter onto binary frames carrying an "overview" message.
 */
class OverviewRevisionFlow(
    private val flow: Flow<Long>,
) : Flow<BinaryFrame> {

    /**
     * Each source revision becomes exactly one frame, in the same order.
     */
    override suspend fun collect(collector: FlowCollector<BinaryFrame>) {
        flow.collect(OverviewRevisionCollector<Long>(collector))
    }
}
