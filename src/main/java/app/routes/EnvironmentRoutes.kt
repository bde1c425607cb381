package app.routes

import com.altatix.client.request.EnvironmentChoiceRequest
import com.altatix.client.request.EnvironmentFixRequest
import com.altatix.client.request.EnvironmentLevelRequest
import com.altatix.client.request.EnvironmentPinRequest
import com.altatix.client.request.EnvironmentProjectRequest
import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.response.EnvironmentResponse
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path

/**
 * The HTTP routes for a project's environment: reading it, and choosing, fixing, running, pinning
 * and changing the level of what it uses.
 */
class EnvironmentRoutes(
    private val environmentService: EnvironmentService,
    private val folderProvider: () -> Path?,
    private val projectFilesLoader: suspend () -> List<String>,
    private val writerProvider: () -> CodeService?,
) {

    fun registerRoutes(route: Route) {
        route.get("/api/structure/environment") {
            val parameters = call.request.queryParameters
            val id = parameters["id"]
                ?: throw HttpStatusException(status = 400, message = "Say which project's environment to read.")
            // The project is named by the query: its id, and optionally its kind, folder and manifest.
            val project = EnvironmentProjectRequest(
                id,
                parameters["kind"] ?: "",
                parameters["dir"] ?: "",
                parameters["manifest"] ?: "",
            )
            // A missing id gives its 400 before a missing folder can give a 409.
            val folder = requireFolder()
            val projectFiles = projectFilesLoader()
            // Only the exact value "true" counts; any other value or no value means false.
            val again = parameters["again"] == "true"
            ResponseWriter.respond(call, environmentService.read(folder, projectFiles, project, again))
        }

        // Change a choice the panel offers.
        route.post("/api/structure/environment/choice") {
            val folder = requireFolder()
            val projectFiles = projectFilesLoader()
            val request = ResponseWriter.receive(call, EnvironmentChoiceRequest::class.java)
            ResponseWriter.respond(call, environmentService.choose(folder, projectFiles, request))
        }

        // Apply a fix the panel offers.
        route.post("/api/structure/environment/fix") {
            val folder = requireFolder()
            val projectFiles = projectFilesLoader()
            val request = ResponseWriter.receive(call, EnvironmentFixRequest::class.java)
            ResponseWriter.respond(call, environmentService.fix(folder, projectFiles, request))
        }

        // Run the project.
        route.post("/api/structure/environment/run") {
            val folder = requireFolder()
            val projectFiles = projectFilesLoader()
            val request = ResponseWriter.receive(call, EnvironmentRunRequest::class.java)
            ResponseWriter.respond(call, environmentService.start(folder, projectFiles, request))
        }

        // Write the pin file for the chosen version.
        route.post("/api/structure/environment/pin") {
            // The body is read before any folder or writer check; both are checked inside
            // applyPin.
            val request = ResponseWriter.receive(call, EnvironmentPinRequest::class.java)
            ResponseWriter.respond(call, applyPin(request))
        }

        // Move the project to another level; this writes files, so it needs a writer.
        route.post("/api/structure/environment/level") {
            val writer = writerProvider() ?: throw HttpStatusException(
                status = 409,
                message = "Nothing can write the project's files here.",
            )
            val folder = requireFolder()
            val projectFiles = projectFilesLoader()
            val request = ResponseWriter.receive(call, EnvironmentLevelRequest::class.java)
            ResponseWriter.respond(call, environmentService.level(folder, projectFiles, request, writer))
        }
    }

    /**
     * Write the pin file the panel's choice proposed, then read the environment again.
     *
     * The file is written against its current version when it can be read, and created otherwise.
     */
    private suspend fun applyPin(request: EnvironmentPinRequest): EnvironmentResponse {
        val folder = requireFolder()
        // Here the folder is checked before the writer; the level route checks them the other way
        // round, so with neither available the two routes give different 409 messages.
        val writer = writerProvider() ?: throw HttpStatusException(
            status = 409,
            message = "Nothing can write the project's files here.",
        )
        val projectFiles = projectFilesLoader()
        // The choice is read again from the environment rather than taken from the request, so
        // only a pin the service still proposes gets written.
        val choice = environmentService.read(folder, projectFiles, request.project).choice
        // A current choice of a different kind counts as no choice, and both give the same 409.
        val pin = choice?.takeIf { it.kind == request.kind }?.pin
            ?: throw HttpStatusException(
                status = 409,
                message = "There is nothing to write: the pin file already says this choice, or none was made.",
            )
        // The file holds only the proposed value and one trailing newline.
        val content = "${pin.proposed}\n"
        // Any failure to read the file is treated as the file being absent, so it is then written
        // without a base version.
        val existing = runCatching { writer.readFile(pin.file) }.getOrNull()
        if (existing != null) {
            writer.saveFile(pin.file, content, existing.version)
        } else {
            writer.saveFile(pin.file, content, null)
        }
        // The project files are loaded again because the list from before the write may not
        // include a newly created pin file.
        return environmentService.read(folder, projectFilesLoader(), request.project)
    }

    /** The open folder, or a 409 when none is open. */
    private fun requireFolder(): Path =
        folderProvider()
            ?: throw HttpStatusException(
                status = 409,
                message = "Open a folder to see its projects.",
            )

}
