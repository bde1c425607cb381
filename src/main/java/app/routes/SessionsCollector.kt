/*
 * Turns each session list into one SseEvent that DebugRoutes builds under the name "sessions", and
 * forwards it to the downstream collector.
 */
package app.routes

import kotlinx.coroutines.flow.FlowCollector

class SessionsCollector(
    private val downstream: FlowCollector<SseEvent>,
    private val routes: DebugRoutes,
) : FlowCollector<List<DebugSession>> {
    override suspend fun emit(value: List<DebugSession>) {
        downstream.emit(routes.buildEventFor("sessions", "sessions" to value))
    }
}
