package app.routes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collection wraps the downstream collector in its own new StructureCollector instance.
 */
internal class FlowMapper(
    private val flow: Flow<Unit>,
    private val structure: StructureRoutes
) : Flow<SseEvent.BinaryFrame> {
    // Collects the upstream flow through a StructureCollector bound to the downstream collector.
    override suspend fun collect(collector: FlowCollector<SseEvent.BinaryFrame>) {
        flow.collect(StructureCollector(collector, structure))
    }
}
