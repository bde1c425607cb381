/*
 * Exposes a breakpoint-list flow as an SseEvent flow. Each collect call collects the source again,
 * wrapping the caller's collector in a BreakpointsCollector.
 */
package app.routes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BreakpointsFlow(
    private val source: Flow<List<DebugBreakpoint>>,
    private val routes: DebugRoutes,
) : Flow<SseEvent> {
    override suspend fun collect(collector: FlowCollector<SseEvent>) {
        source.collect(BreakpointsCollector(collector, routes))
    }
}
