package app.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * Holds no state of its own; every lookup is passed on to the service.
 */
class ClassDiagramRoutes(private val service: ClassDiagramService) {

    /**
     * Installs the `/api/classes/diagram` endpoint, which answers with the class diagram
     * for the folder given by `path`. An optional `focus` narrows the diagram to one class.
     * Answers 404 when no diagram can be found.
     *
     * ```
     * GET /api/classes/diagram?path=/Projects/orders&focus=OrderService  ->  ClassDiagram
     * GET /api/classes/diagram?path=/Projects/orders                     ->  ClassDiagram
     * ```
     */
    fun installRoutes(route: Route) {
        route.get("/api/classes/diagram") {
            // A blank focus counts as no focus at all.
            val focus = call.parameter("focus").ifBlank { null }
            // A null result becomes a 404 whose message depends on focus: with a focus it reports
            // the class as missing from the index, otherwise it reports that no folder is open.
            val diagram =
                service.findDiagram(call.parameter("path"), focus)
                    ?: throw HttpStatusException(
                        404,
                        if (focus != null) "That class is not in the index" else "No folder is open",
                    )
            call.respond(diagram)
        }
    }

}
