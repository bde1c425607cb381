/*
 * On each Unit signal, rebuilds the structure for the current root and forwards it downstream as a
 * JSON binary frame of type "structure"; a null root still emits.
 */
package app.routes

import com.altatix.client.Json
import kotlinx.coroutines.flow.FlowCollector

internal class StructureCollector(private val collector: FlowCollector<SseEvent.BinaryFrame>, private val routes: StructureRoutes) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Read fresh per signal, so a new root applies on the next event.
        val currentRoot = routes.pathProvider()
        // Without a root the event carries a null structure
        val withRoot = currentRoot?.let { root ->
            val service = routes.service
            val projects = routes.projectNames()
            with(routes) { service.buildStructure(root, projects).withRoot() }
        }
        val bytes = Json.mapper.writeValueAsBytes(
            mapOf("type" to "structure", "structure" to withRoot),
        )
        collector.emit(BinaryFrame(bytes))
    }
}
