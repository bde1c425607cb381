/*
 * Registers one POST route that reads a LibraryUpdatesRequest body, hands it to
 * UpdateChecker.check and responds with its result unchanged.
 */
package app.routes

import com.altatix.client.libraryupdates.LibraryUpdatesRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/** A hook that checks the posted libraries for updates. */
class LibraryUpdatesRoutes(private val updateChecker: UpdateChecker) {

    fun Route.routeLibraryUpdates() {
        post("/api/library-updates/check") {
            val request = call.receive(LibraryUpdatesRequest::class.java, 8_000_000)
            val response = updateChecker.check(request)
            call.respond(response)
        }
    }
}
