/*
 * Ignores each emitted value and just refreshes the tracer's processes.
 */
package app.routes

import kotlinx.coroutines.flow.FlowCollector

class ChangeCollector<T>(private val tracer: TracerRoutes) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        tracer.processes.refresh()
    }
}
