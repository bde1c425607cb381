/*
 * Serves two Ktor endpoints: GET lists repositories from the service, and PUT reads a size-capped
 * request body and hands its repo to the service for update, responding with the result.
 */
package app.routes

import com.altatix.client.request.GitRepositoryRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put

class GitRoutes(private val service: RepositoryService) {

    fun registerRoutes(route: Route) {
        route.get("/api/git/repositories") {
            val data = service.listRepositories()
            ResponseWriter.respond(call, data)
        }

        route.put("/api/git/repository") {
            // Request body is limited to 4 KiB
            val payload = ResponseWriter.receive(call, GitRepositoryRequest::class.java, 1024 * 4)
            // Only the payload's repo field reaches the service; other request fields are not used
            // here.
            val result = service.updateRepository(payload.repo)
            ResponseWriter.respond(call, result)
        }
    }

    private companion object
}
