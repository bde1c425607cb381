package app.routes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the health revision counter onto binary frames carrying a "health" message.
 */
class HealthRevisionFlow(
    private val flow: Flow<Long>,
) : Flow<BinaryFrame> {

    /**
     * One frame per source revision, preserving the source's order.
     */
    override suspend fun collect(collector: FlowCollector<BinaryFrame>) {
        flow.collect(HealthRevisionCollector<Long>(collector))
    }
}
