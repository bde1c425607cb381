/*
 * Turns each paused-state list into one SseEvent that DebugRoutes builds under the name "paused",
 * and forwards it to the downstream collector.
 */
package app.routes

import kotlinx.coroutines.flow.FlowCollector

class PausedCollector(
    private val downstream: FlowCollector<SseEvent>,
    private val routes: DebugRoutes,
) : FlowCollector<List<DebugPausedState>> {
    override suspend fun emit(value: List<DebugPausedState>) {
        downstream.emit(routes.buildEventFor("paused", "paused" to value))
    }
}
