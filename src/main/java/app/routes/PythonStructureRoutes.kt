/*
 * Registers two Ktor routes for Python packages. The GET route passes a name query parameter to
 * PythonPackageLookup and wraps the result under a "package" key. The POST route combines the open
 * folder, a freshly loaded structure list and the posted request in
 * PythonPackageService.buildStructure.
 */
package app.routes

import com.altatix.client.request.PythonPackageRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path

/**
 * Hooks that let a page draw a Python package or look one up on PyPI.
 */
class PythonStructureRoutes(
    private val packageService: PythonPackageService,
    private val lookup: PythonPackageLookup,
    private val folderProvider: () -> Path?,
    private val structureLoader: suspend () -> List<String>
) {
    fun Route.routePythonStructure() {
        get("/api/structure/python/pypi") {
            // A missing name parameter ends the request with a 400 before any lookup, while an
            // empty value such as name= still reaches the lookup.
            val name = call.request.queryParameters["name"]
                ?: throw HttpStatusException(400, "Say which package to look up.")
            val response = lookup.lookupPackage(name)
            call.respond(mapOf("package" to response))
        }

        post("/api/structure/python/package") {
            // The folder is checked first, so with no folder open the call fails with 409 before
            // the loader runs or the body is read.
            val folder = requireFolder()
            val structure = structureLoader()
            val request = call.receive(PythonPackageRequest::class.java)
            val response = packageService.buildStructure(folder, structure, request)
            call.respond(response)
        }
    }

    /**
     * Returns the open folder, or fails with 409 if none is open.
     */
    private fun requireFolder(): Path {
        // The provider is called on every request.
        return folderProvider()
            ?: throw HttpStatusException(409, "Open a folder first.")
    }
}
