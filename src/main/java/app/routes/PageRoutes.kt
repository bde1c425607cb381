/*
 * Connects the supercanvas page HTTP endpoints to a PageService. List, read, save, undo and delete
 * respond with the service result, while the change endpoint streams the events the service
 * produces.
 */
package app.routes

import com.altatix.supercanvas.page.model.PageChange
import com.altatix.supercanvas.page.model.PageSave
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

class PageRoutes(private val service: PageService) {
    /**
     * Registers the page routes on the given Route, and each handler reads the page id from the
     * path.
     */
    fun registerRoutes(route: Route) {
        route.get("/api/supercanvas/pages") {
            call.respond(service.listPages())
        }

        route.get("/api/supercanvas/pages/{id}") {
            call.respond(service.getPage(call.parameters["id"].orEmpty()))
        }

        route.put("/api/supercanvas/pages/{id}") {
            call.respond(service.savePage(call.parameters["id"].orEmpty(), call.receive(PageSave::class.java, 1000000)))
        }

        route.post("/api/supercanvas/pages/{id}/undo") {
            // Only the version field of the received body is passed on to the undo.
            val save = call.receive(PageSave::class.java)
            call.respond(service.undoPage(call.parameters["id"].orEmpty(), save.version))
        }

        route.delete("/api/supercanvas/pages/{id}") {
            service.deletePage(call.parameters["id"].orEmpty())
            // This fixed reply is sent only after deletePage returns without throwing.
            call.respond(mapOf("deleted" to true))
        }

        route.post("/api/supercanvas/pages/{id}/change") {
            val change = call.receive(PageChange::class.java)
            val id = call.parameters["id"].orEmpty()
            // Each event from changePage is passed to send along with its own type.
            call.respondFlow(
                events = service.changePage(id, change),
                forward = { event -> send(event.type, event) },
            )
        }
    }
}
