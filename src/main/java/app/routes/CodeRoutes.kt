/*
 * Exposes one POST endpoint that reads a save-actions request from the body and responds with
 * whatever the service's saveActions call returns.
 */
package app.routes

import com.altatix.client.request.SaveActionsRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

internal class CodeRoutes(
    private val service: SaveActionsService,
) {
    fun Route.registerRoutes() {
        post("/api/code/save-actions") {
            val request = call.receive(SaveActionsRequest::class.java, Int.MAX_VALUE)
            call.respond(service.saveActions(request))
        }
    }
}
