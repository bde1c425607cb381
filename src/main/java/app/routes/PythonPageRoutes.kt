package app.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * Hook that asks [PythonPageFinder] for the page at a line of a Python file.
 */
class PythonPageRoutes(private val pageService: PythonPageFinder) {

    fun Route.routePythonPage() {
        get("/api/python/page") {
            val file = call.queryParam("file")
            val line = call.queryParam("line").toIntOrNull() ?: 1

            val response = pageService.findPage(file, line)
            call.respond(response)
        }
    }
}
