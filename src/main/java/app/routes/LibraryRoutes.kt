/*
 * Maps HTTP requests to LibraryService calls and writes each result through ResponseWriter. The
 * list, search, grep and find routes need the currently open folder from folderSupplier and fresh
 * names from nameLister on every request. The entries and open routes take a library and path
 * directly and work without a folder. Optional filters treat an empty value the same as an absent
 * one.
 */
package app.routes

import com.altatix.client.library.LibraryOpenRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path

/** Library endpoints: list, search, grep, entries, open and find. */
internal class LibraryRoutes(
    private val service: LibraryService,
    private val folderSupplier: () -> Path?,
    /** Supplies the names handed to the list, search, grep and find queries. */
    private val nameLister: suspend () -> List<String>,
) {
    fun registerRoutes(route: Route) {
        route.get("/api/libraries") {
            // Only the exact value "true" triggers a refresh, and it runs before listing so the
            // same response reflects it.
            if (call.request.queryParameters["refresh"] == "true") service.refresh(requireFolder())
            ResponseWriter.respond(
                call,
                service.listLibraries(requireFolder(), nameLister()),
            )
        }
        route.get("/api/libraries/search") {
            ResponseWriter.respond(
                call,
                service.searchLibraries(
                    requireFolder(),
                    nameLister(),
                    ResponseWriter.queryParam(call, "query"),
                    call.request.queryParameters["library"].nonEmptyOrNull(),
                ),
            )
        }
        route.get("/api/libraries/grep") {
            ResponseWriter.respond(
                call,
                service.grepLibraries(
                    requireFolder(),
                    nameLister(),
                    ResponseWriter.queryParam(call, "query"),
                    call.request.queryParameters["library"].nonEmptyOrNull(),
                ),
            )
        }
        route.get("/api/libraries/entries") {
            ResponseWriter.respond(
                call,
                service.libraryEntries(
                    ResponseWriter.queryParam(call, "library"),
                    ResponseWriter.queryParam(call, "path"),
                ),
            )
        }
        route.post("/api/libraries/open") {
            val request = ResponseWriter.receive(call, LibraryOpenRequest::class.java)
            // The library and path come from the JSON body here, while the entries route reads the
            // same two values from the query string.
            ResponseWriter.respond(call, service.openLibrary(request.library, request.path))
        }
        route.get("/api/libraries/find") {
            // The version is optional, so "?version=" searches as if no version were given.
            ResponseWriter.respond(
                call,
                service.findLibrary(
                    requireFolder(),
                    nameLister(),
                    ResponseWriter.queryParam(call, "ecosystem"),
                    ResponseWriter.queryParam(call, "name"),
                    call.request.queryParameters["version"].nonEmptyOrNull(),
                ),
            )
        }
    }

    /**
     * Turns both null and "" into null; for example "" gives null and "core" gives "core".
     */
    private fun String?.nonEmptyOrNull(): String? = this?.ifEmpty { null }

    /**
     * The supplier is read on each request, so a folder opened after registration is used; with
     * none open, the request fails with 409.
     */
    private fun requireFolder(): Path =
        folderSupplier() ?: throw HttpStatusException(409, "Open a folder to see its libraries.")
}
