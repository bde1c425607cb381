/*
 * Wires dependency advisory endpoints onto a Ktor Route: one POST deserializes a request and
 * returns the service's dependency check result.
 */
package app.routes

import com.altatix.client.advisories.DependencyAdvisoriesRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

class DependencyAdvisoryRoutes(
    private val service: DependencyAdvisoryService
) {
    fun installRoutes(route: Route) {
        route.post("/api/dependency-advisories/check") {
            val requestPayload = ResponseWriter.receive(call, DependencyAdvisoriesRequest::class.java, 2000000)
            ResponseWriter.respond(call, service.checkDependencies(requestPayload))
        }
        // This POST never reads a request body and just returns whatever loadProject produces.
        route.post("/api/dependency-advisories/project") {
            ResponseWriter.respond(call, service.loadProject())
        }
    }
}
