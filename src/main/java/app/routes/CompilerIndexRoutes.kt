/*
 * Maps HTTP routes onto CompilerIndexService to list entries and to install, run or delete one
 * chosen by its path id. Install and delete respond with a fresh list, so clients see the state
 * after the change.
 */
package app.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class CompilerIndexRoutes(private val service: CompilerIndexService) {

    fun registerRoutes(route: Route) {
        route.get("/api/compiler-index") {
            respond(call, service.list())
        }

        route.post("/api/compiler-index/{id}/install") {
            // A missing id becomes an empty string, which is passed to the service rather than
            // rejected here.
            service.install(call.parameters["id"] ?: "")
            respond(call, service.list())
        }

        route.post("/api/compiler-index/{id}/run") {
            respond(call, service.run(call.parameters["id"] ?: ""))
        }

        route.delete("/api/compiler-index/{id}") {
            service.delete(call.parameters["id"] ?: "")
            respond(call, service.list())
        }
    }
}
