/*
 * Turns each breakpoint list into one SseEvent that DebugRoutes builds under the name
 * "breakpoints", and forwards it to the downstream collector.
 */
package app.routes

import kotlinx.coroutines.flow.FlowCollector

class BreakpointsCollector(
    private val downstream: FlowCollector<SseEvent>,
    private val routes: DebugRoutes,
) : FlowCollector<List<DebugBreakpoint>> {
    override suspend fun emit(value: List<DebugBreakpoint>) {
        downstream.emit(routes.buildEventFor("breakpoints", "breakpoints" to value))
    }
}
