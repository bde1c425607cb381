/*
 * Emits exactly one Unit to the collector on each invocation.
 */
package app.routes

import kotlinx.coroutines.flow.FlowCollector

class UnitEmitter() {
    suspend operator fun invoke(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
    }
}
