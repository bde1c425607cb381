package app.routes

import com.altatix.client.request.BuildRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path

/**
 * The builder's HTTP endpoints: the folder's build units, starting a build, stopping one,
 * the problems a build finds, clearing units, and build metrics.
 *
 * The service does the work; this keeps the HTTP shape and refuses a request when no
 * folder is open.
 *
 * [folderProvider] is queried per request, so opening another folder is picked up at
 * once. [projectFiles] is asked per request for the folder's files, and its answer is
 * handed to the service.
 */
class CompilerRoutes(
    private val service: BuildService,
    private val folderProvider: () -> Path?,
    private val projectFiles: suspend () -> List<String>,
) {
    fun registerRoutes(route: Route) {
        route.get("/api/compiler/units") {
            val folder = requireFolder()
            call.respond(service.listUnits(folder, projectFiles()))
        }
        route.post("/api/compiler/build") {
            val folder = requireFolder()
            // The folder's files are fetched for each build before the body is read, so the service gets
            // the current list alongside the units asked for.
            val files = projectFiles()
            val units = call.receive<BuildRequest>().units
            call.respond(service.startBuild(folder, files, units))
        }
        route.post("/api/compiler/units/{id}/stop") {
            val folder = requireFolder()
            // A missing id reaches the service as an empty string; this route does not refuse it.
            call.respond(service.stopUnit(folder, call.parameters["id"].orEmpty()))
        }
        route.get("/api/compiler/problems") {
            val folder = requireFolder()
            call.respond(service.listProblems(folder))
        }
        route.post("/api/compiler/clear") {
            val folder = requireFolder()
            val units = call.receive<BuildRequest>().units
            call.respond(service.clearUnits(folder, units))
        }
        route.get("/api/compiler/metrics") {
            val folder = requireFolder()
            // Here the folder is checked first, so with no folder open a missing unit yields 409,
            // not 400.
            call.respond(service.showMetrics(folder, requireProject(call.parameters["unit"])))
        }
        route.get("/api/compiler/metrics/build") {
            // The build id is checked before the folder, so a request without one gets 400 even
            // when no folder is open.
            val build = call.parameters["id"]?.takeIf(String::isNotBlank)
                ?: throw HttpStatusException(400, "Say which build to show.")
            val folder = requireFolder()
            call.respond(service.showBuildMetrics(folder, requireProject(call.parameters["unit"]), build))
        }
        route.get("/api/compiler/metrics/task") {
            // As with the build id, a missing step name is refused with 400 before the folder is
            // checked.
            val task = call.parameters["name"]?.takeIf(String::isNotBlank)
                ?: throw HttpStatusException(400, "Say which step to show.")
            val folder = requireFolder()
            // A blank or absent file parameter is passed as null rather than an empty name.
            call.respond(
                service.showTaskMetrics(folder, requireProject(call.parameters["unit"]), task, call.parameters["file"]?.takeIf(String::isNotBlank)),
            )
        }
    }

    /** Refuse a compiler request when no folder is open. */
    private fun requireFolder(): Path =
        folderProvider() ?: throw HttpStatusException(409, "Open a folder to build it.")

    /** A metrics request must name which project's builds to show. */
    private fun requireProject(name: String?): String =
        name?.takeIf(String::isNotBlank)
            ?: throw HttpStatusException(400, "Say which project's builds to show.")
}
