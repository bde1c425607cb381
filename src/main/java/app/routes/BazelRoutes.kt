/*
 * Serves Bazel workspace queries and run launches over HTTP. Each handler gets the open workspace
 * from workspaceProvider, lists project files, reads its parameters and passes them to
 * BazelService or ReportService, then writes the result with respond. Errors are raised as
 * HttpStatusException: 409 when no folder is open or no change can be read, and 400 when a
 * required parameter is missing or blank. Blocking file and Git work runs on the IO dispatcher
 * through runInterruptible. The run route rewrites the launch definition with prepareRun before it
 * calls the injected runner.
 */
package app.routes

import com.altatix.client.request.BazelAffectedRequest
import com.altatix.client.request.BazelRunRequest
import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunResponse
import com.altatix.compiler.bazel.BazelSettings
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * HTTP routes for inspecting and running the Bazel workspaces of the open folder.
 */
class BazelRoutes(
    private val bazelService: BazelService,
    private val reportService: ReportService,
    private val runner: suspend (Path, List<String>, EnvironmentRunRequest) -> RunResponse,
    private val workspaceProvider: () -> Path?,
    private val projectFiles: suspend () -> List<String>,
) {
    /**
     * This is a Route extension, so it must be called inside a routing scope where this instance
     * is also in scope.
     */
    fun Route.registerRoutes() {
        get("/api/bazel/summary") {
            // Arguments run left to right, so a missing workspace (409) is reported before files
            // are listed, and a missing parameter (400) only after the listing has run.
            respond(
                call,
                bazelService.summary(
                    requireWorkspace(),
                    projectFiles(),
                    requireParam(call, "project")
                )
            )
        }
        get("/api/bazel/target") {
            respond(
                call,
                bazelService.target(
                    requireWorkspace(),
                    projectFiles(),
                    requireParam(call, "project"),
                    requireParam(call, "label")
                )
            )
        }
        get("/api/bazel/file") {
            // The project is read directly, so a missing one reaches bazelService.file as null
            // instead of raising 400, but path is still required.
            respond(
                call,
                bazelService.file(
                    requireWorkspace(),
                    projectFiles(),
                    call.request.queryParameters["project"],
                    requireParam(call, "path")
                )
            )
        }
        get("/api/bazel/paths") {
            respond(
                call,
                bazelService.paths(
                    requireWorkspace(),
                    projectFiles(),
                    requireParam(call, "project"),
                    requireParam(call, "from"),
                    requireParam(call, "to")
                )
            )
        }
        get("/api/bazel/targets") {
            // A missing or non-numeric limit falls back to 200. For example, limit=abc gives 200
            // and limit=50 gives 50. Any other integer, including zero or a negative one, is
            // passed on as is.
            val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 200
            respond(
                call,
                bazelService.targets(
                    requireWorkspace(),
                    projectFiles(),
                    requireParam(call, "project"),
                    call.request.queryParameters["q"] ?: "",
                    limit
                )
            )
        }
        post("/api/bazel/affected") {
            val request = receive<BazelAffectedRequest>(call)
            // The body is received before the workspace check, so a malformed body is reported
            // ahead of a missing workspace.
            val workspace = requireWorkspace()
            // Files given in the body take priority, and an empty list counts as given. Only a
            // null list makes the handler collect changes from Git against base. If that
            // collection also returns null, the 409 message depends on whether base was supplied.
            val files = request.files ?: runInterruptible(Dispatchers.IO) {
                AffectedFiles.collect(
                    workspace,
                    BazelService.projectPath(request.project),
                    request.base,
                )
            } ?: throw HttpStatusException(
                409,
                if (request.base == null)
                    "This folder is not in a Git repository, so there is no change to read."
                else
                    "Git has no ${request.base} to compare with here."
            )
            // Project files are listed only after the affected set is resolved, so a Git failure
            // skips the listing.
            respond(call, bazelService.affected(workspace, projectFiles(), request.project, files))
        }
        get("/api/bazel/settings") {
            respond(call, loadSettings(requireWorkspace(), requireParam(call, "project")))
        }
        post("/api/bazel/run") {
            val request = receive<BazelRunRequest>(call)
            val workspace = requireWorkspace()
            val files = projectFiles()
            // Only the definition is replaced by prepareRun's result; the other fields of
            // request.run are copied. Project files are listed before this step.
            val run = request.run.copy(
                definition = runInterruptible(Dispatchers.IO) {
                    prepareRun(workspace, request)
                }
            )
            respond(call, runner(workspace, files, run))
        }
        get("/api/bazel/report") {
            respond(
                call,
                reportService.report(requireWorkspace(), requireParam(call, "project"))
            )
        }
    }

    /** Reads one project's Bazel settings on the IO dispatcher. */
    private suspend fun loadSettings(workspace: Path, project: String): BazelSettings =
        runInterruptible(Dispatchers.IO) {
            // The project id maps to a path under the workspace. normalize collapses any . and ..
            // segments before the settings are read.
            val root = workspace.resolve(BazelService.projectPath(project)).normalize()
            BazelSettingsReader.read(root)
        }

    /** Rewrites the arguments of a Bazel exec launch from the project's settings; other runs pass unchanged. */
    private fun prepareRun(workspace: Path, request: BazelRunRequest): RunConfigurationRequest {
        val configuration = request.run.definition
        val args = configuration.launch.args
        // Only exec launches whose args needsResolve accepts are rewritten. Any other mode returns
        // the configuration unchanged and skips reading settings.
        val isBazelLaunch = configuration.launch.mode == "exec" &&
            BazelLaunchArgs.needsResolve(args)

        if (!isBazelLaunch) return configuration

        val project = request.run.project.id
        val root = workspace.resolve(BazelService.projectPath(project)).normalize()
        val settings = BazelSettingsReader.read(root)
        // Arguments built from the settings, the chosen configs and the mode come first, followed
        // by labels from the project's report files. rewrite then merges this combined list into
        // the original args.
        val resolved = BazelLaunchArgs.build(settings, args, request.configs, request.mode) +
            ReportService.labels(reportService.reportFiles(workspace, project))
        // Only launch.args changes; every other field of the configuration and its launch is
        // copied.
        return configuration.copy(
            launch = configuration.launch.copy(args = BazelLaunchArgs.rewrite(args, resolved)),
        )
    }

    /** Pull a required query parameter or raise a 400 naming the missing one. */
    private fun requireParam(call: ApplicationCall, name: String): String =
        call.request.queryParameters[name]
            ?.takeIf { it.isNotBlank() }
            ?: throw HttpStatusException(400, "Say which $name to read.")

    /**
     * A null workspace means no folder is open, which is reported as 409 rather than 400.
     */
    private fun requireWorkspace(): Path =
        workspaceProvider() ?: throw HttpStatusException(409, "Open a folder to see its Bazel workspaces.")
}
