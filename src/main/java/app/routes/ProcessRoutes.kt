/*
 * Exposes GET /api/processes, answering with processSource.report(), by default from
 * ProcessSource.create().
 */
package app.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.get

class ProcessRoutes(private val processSource: ProcessSource = ProcessSource.create()) {
    fun registerRoutes(route: Route) {
        route.get("/api/processes") {
            ResponseWriter.respond(call, processSource.report())
        }
    }
}
