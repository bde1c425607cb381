/*
 * Serves one GET route that passes the base and head query parameters to the brief service and
 * returns its result.
 */
package app.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.get

class BriefRoutes(private val service: BriefService) {

    fun registerRoutes(route: Route) {
        route.get("/api/brief/summary") {
            val commit = call.queryParam("base")
            val parent = call.queryParam("head")
            call.respond(service.brief(commit, parent))
        }
    }
}
