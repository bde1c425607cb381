/*
 * Collects the flow, refreshing the tracer's processes for every emitted value.
 */
package app.routes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

class ChangeWatcher(
    private val flow: Flow<*>,
    private val tracer: TracerRoutes,
) {
    suspend fun runCollect(scope: CoroutineScope) {
        // Suspends until the flow completes.
        flow.collect(ChangeCollector(tracer))
    }
}
