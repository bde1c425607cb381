/*
 * Serves the HTTP API for C++ projects in the open workspace: it picks the build directory, stores
 * clang-tidy and header-insertion options, parses or runs sanitizer output, condenses template
 * errors, expands macros and reports compile-time profiles. Each handler first turns the client's
 * project string into a path under the workspace root with resolveProjectPath, which rejects
 * anything outside it. The handler then passes that path to helper objects and copies their
 * results, field by field, into response objects. Blocking disk or process work runs through
 * runInterruptible on Dispatchers.IO. The two routes that change settings re-select the project
 * and answer with the same view that GET /api/cpp/config builds.
 */
package app.routes

import com.altatix.client.request.CppOptionsRequest
import com.altatix.client.request.MacroExpandRequest
import com.altatix.client.request.NativeConfigSelectRequest
import com.altatix.client.request.SanitizerParseRequest
import com.altatix.client.request.SanitizerRunRequest
import com.altatix.client.request.TemplateErrorsRequest
import com.altatix.client.response.CompileProfileResponse
import com.altatix.client.response.CompileUnitCostResponse
import com.altatix.client.response.DistilledTemplateErrorResponse
import com.altatix.client.response.HeaderCompileCostResponse
import com.altatix.client.response.MacroExpandResponse
import com.altatix.client.response.NativeBuildDirResponse
import com.altatix.client.response.NativeConfigResponse
import com.altatix.client.response.SanitizerFrameResponse
import com.altatix.client.response.SanitizerGroupResponse
import com.altatix.client.response.SanitizerReportResponse
import com.altatix.client.response.SanitizerRunResponse
import com.altatix.client.response.TemplateCompileCostResponse
import com.altatix.client.response.TemplateNoteResponse
import com.altatix.projectmodel.nativebuild.CppServerOptions
import com.altatix.projectmodel.nativebuild.SanitizerKind

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * projectRootProvider returns the current workspace root, or null when no folder is open.
 * buildDirResolver maps a project path to the directory passed on as markerBuildDir: BuildDirs
 * uses it for the stored selection and CppOptionsStore uses it for options.
 */
internal class CppApiRoutes(
    private val projectRootProvider: () -> Path?,
    private val buildDirResolver: (Path) -> Path,
    private val projectState: ProjectState,
) {
    /**
     * Registers eight routes on the given route. Every handler that touches a project resolves it
     * against the workspace root, so each one fails with 409 while no folder is open.
     */
    fun registerRoutes(route: Route) {
        route.get("/api/cpp/config") {
            // A missing project parameter becomes an empty string, which resolveProjectPath treats
            // as the workspace root.
            val project = call.request.queryParameters["project"].orEmpty()
            call.respond(buildNativeConfig(project))
        }
        route.post("/api/cpp/config") {
            val request = call.receive(NativeConfigSelectRequest::class.java)
            val projectPath = resolveProjectPath(request.project)
            val markerBuildDir = buildDirResolver(projectPath)
            // A blank buildDir counts as no choice and reaches BuildDirs.save as selected = null.
            val buildDirValue = request.buildDir?.takeIf(String::isNotBlank)
            // "." means the project root itself. Any other value is resolved and normalized so
            // ".." segments collapse before the containment check: with project /w/p, "../x"
            // becomes /w/x and is rejected.
            val buildDirPath = buildDirValue?.let { value ->
                if (value == ".") projectPath else projectPath.resolve(value).normalize()
            }
            // Path.startsWith compares whole name elements, so /w/p2 is not counted as inside
            // /w/p.
            if (buildDirPath != null && !buildDirPath.startsWith(projectPath)) {
                throw HttpStatusException(400, "Build directory must be inside the project.")
            }
            BuildDirs.save(
                projectRoot = projectPath,
                markerBuildDir = markerBuildDir,
                selected = buildDirPath,
            )
            // Runs after save, so anything select reads from the stored selection sees the new
            // value.
            projectState.select(ServiceLocator.environment(), projectPath)
            // The response echoes the raw request.project string as root, not the resolved path.
            call.respond(buildNativeConfig(request.project))
        }
        route.post("/api/cpp/options") {
            val request = call.receive(CppOptionsRequest::class.java)
            val projectPath = resolveProjectPath(request.project)
            val markerBuildDir = buildDirResolver(projectPath)
            // Options are stored under the marker build directory, not the selected one, so
            // changing the selection does not change which stored options apply.
            CppOptionsStore.save(
                buildDir = markerBuildDir,
                options = CppServerOptions(
                    clangTidy = request.clangTidy,
                    headerInsertion = request.headerInsertion,
                ),
            )
            projectState.select(ServiceLocator.environment(), projectPath)
            call.respond(buildNativeConfig(request.project))
        }
        route.post("/api/cpp/sanitizer/parse") {
            val request = call.receive(SanitizerParseRequest::class.java, 10_000_000)
            call.respond(parseSanitizerReports(request.output))
        }
        route.post("/api/cpp/sanitizer/run") {
            val request = call.receive(SanitizerRunRequest::class.java)
            val projectPath = resolveProjectPath(request.project)
            val sanitizer = SanitizerKind.fromId(request.sanitizer)
            // The run blocks on process work off the request thread; if the call's coroutine is
            // cancelled, runInterruptible interrupts the blocked thread.
            val result = runInterruptible(Dispatchers.IO) {
                SanitizerRunner.run(
                    projectRoot = projectPath,
                    sanitizer = sanitizer,
                    target = request.target,
                    args = request.args,
                )
            }
            // The raw output and the reports parsed from that same output are both returned, so
            // the client can show either.
            call.respond(
                SanitizerRunResponse(
                    sanitizer = result.sanitizer.id,
                    buildDir = result.buildDir,
                    command = result.command,
                    exitCode = result.exitCode,
                    output = result.output,
                    reports = parseSanitizerReports(result.output),
                ),
            )
        }
        route.post("/api/cpp/template-errors") {
            val request = call.receive(TemplateErrorsRequest::class.java, 10_000_000)
            // A new parser per request gets the lines in order; each parseLine call can yield any
            // number of diagnostics, and flatMap joins them into one list for the distiller.
            val parser = TemplateErrorParser()
            val diagnostics = request.output.lineSequence()
                .flatMap { line -> parser.parseLine(line) }
                .toList()
            call.respond(
                TemplateErrorDistiller.distill(diagnostics).map { summary ->
                    DistilledTemplateErrorResponse(
                        path = summary.path,
                        line = summary.line,
                        column = summary.column,
                        message = summary.message,
                        code = summary.code,
                        reason = summary.reason,
                        hiddenLibraryFrames = summary.hiddenLibraryFrames,
                        notes = summary.notes.map { note ->
                            TemplateNoteResponse(
                                path = note.path,
                                line = note.line,
                                column = note.column,
                                message = note.message,
                                library = note.library,
                            )
                        },
                    )
                },
            )
        }
        route.post("/api/cpp/expand-macro") {
            val request = call.receive(MacroExpandRequest::class.java, 10_000_000)
            // The target file must lie inside the workspace.
            val projectPath = resolveProjectPath("")
            // Leading slashes are stripped because resolving an absolute path would return it
            // unchanged and skip the workspace root.
            val filePath = projectPath.resolve(request.file.trimStart('/')).normalize()
            if (!filePath.startsWith(projectPath)) {
                throw HttpStatusException(400, "File must be inside the workspace.")
            }
            // Use the sent body; read the file from disk only when no body is sent.
            val sources = request.body ?: runInterruptible(Dispatchers.IO) {
                // The check runs inside the IO block, so a missing or non-regular file answers 404
                // instead of a raw read error; it is skipped when a body is sent.
                if (!Files.isRegularFile(filePath)) {
                    throw HttpStatusException(404, "File not found: ${request.file}")
                }
                Files.readString(filePath)
            }
            // The environment's file resolver receives the workspace root and the file, and its
            // result, probe, is used for both the build-directory lookup and the expansion.
            val probe = ServiceLocator.environment().fileResolver()(projectPath, filePath)
            // The build directory may be null here and is passed to the expander as is.
            val buildDir = BuildDirs.defaultFor(probe, buildDirResolver(probe))
            val result = runInterruptible(Dispatchers.IO) {
                MacroExpander.expand(probe, filePath, sources, request.line, buildDir)
            }
            call.respond(
                MacroExpandResponse(
                    original = result.original,
                    expanded = result.expanded,
                    compiler = result.compiler,
                    error = result.error,
                ),
            )
        }
        route.get("/api/cpp/compile-profile") {
            val project = call.request.queryParameters["project"].orEmpty()
            val buildDirParam = call.request.queryParameters["buildDir"]
            val projectPath = resolveProjectPath(project)
            val markerBuildDir = buildDirResolver(projectPath)
            // No buildDir or a blank one falls back to the default; any other value follows the
            // same "." and containment rules as POST /api/cpp/config.
            val buildDir = if (buildDirParam.isNullOrBlank()) {
                BuildDirs.defaultFor(projectPath, markerBuildDir)
            } else {
                val candidate = if (buildDirParam == ".") projectPath else projectPath.resolve(buildDirParam).normalize()
                if (!candidate.startsWith(projectPath)) {
                    throw HttpStatusException(400, "Build directory must be inside the project.")
                }
                candidate
            }
            // Without a build directory no profiling runs, and the response carries zero counts,
            // 0.0 ms and empty lists.
            val report = runInterruptible(Dispatchers.IO) {
                buildDir?.let { CompileProfiler.profile(it, projectPath) }
            }
            call.respond(
                CompileProfileResponse(
                    buildDir = buildDir?.let { relativeDisplayPath(projectPath, it) },
                    traceCount = report?.traceCount ?: 0,
                    totalMs = report?.totalMs ?: 0.0,
                    units = report?.units.orEmpty().map { unit ->
                        CompileUnitCostResponse(
                            file = unit.file,
                            totalMs = unit.totalMs,
                            frontendMs = unit.frontendMs,
                            backendMs = unit.backendMs,
                        )
                    },
                    headers = report?.headers.orEmpty().map { header ->
                        HeaderCompileCostResponse(
                            path = header.path,
                            totalMs = header.totalMs,
                            avgMs = header.avgMs,
                            includeCount = header.includeCount,
                            includedBy = header.includedBy,
                        )
                    },
                    templates = report?.templates.orEmpty().map { template ->
                        TemplateCompileCostResponse(
                            symbol = template.symbol,
                            totalMs = template.totalMs,
                            count = template.count,
                        )
                    },
                ),
            )
        }
    }

    /**
     * Builds the config view shared by the GET and POST config routes and the options route. It
     * lists the candidate build directories, flags which one is selected and which one is
     * configured, and adds the stored C++ options.
     */
    private fun buildNativeConfig(project: String): NativeConfigResponse {
        val projectPath = resolveProjectPath(project)
        val markerBuildDir = buildDirResolver(projectPath)
        val selected = BuildDirs.defaultFor(projectPath, markerBuildDir)
        val configured = BuildDirs.configuredFor(projectPath, markerBuildDir)
        // Paths are compared in absolute, normalized form, so two spellings of the same directory
        // still match the selected or configured one.
        val buildDirs = BuildDirs.list(projectPath).map { path ->
            val relative = relativeDisplayPath(projectPath, path)
            NativeBuildDirResponse(
                path = relative,
                label = if (relative == ".") "root" else relative.substringAfterLast('/'),
                selected = selected != null && path.toAbsolutePath().normalize() == selected.toAbsolutePath().normalize(),
                configured = configured != null && path.toAbsolutePath().normalize() == configured.toAbsolutePath().normalize(),
            )
        }
        val options = CppOptionsStore.load(markerBuildDir)
        return NativeConfigResponse(
            root = project,
            selectedBuildDir = selected?.let { relativeDisplayPath(projectPath, it) },
            configuredBuildDir = configured?.let { relativeDisplayPath(projectPath, it) },
            buildDirs = buildDirs,
            cppDefaultClangTidy = options.clangTidy,
            hasOverride = CppOptionsStore.hasOptions(markerBuildDir),
            cppDefaultHeaderInsertion = options.headerInsertion,
        )
    }

    /**
     * Returns the workspace root for a blank project or ".". Otherwise it strips leading slashes,
     * resolves the rest and normalizes it: "a/b" under /w gives /w/a/b, while "a/../../x" gives /x
     * and fails with 400.
     */
    private fun resolveProjectPath(project: String): Path {
        val root = projectRootProvider()?.toAbsolutePath()?.normalize()
            ?: throw HttpStatusException(409, "Open a folder first.")
        if (project.isNotBlank() && project != ".") {
            return root.resolve(project.trimStart('/')).normalize().also { path ->
                if (!path.startsWith(root)) {
                    throw HttpStatusException(400, "Project path must be inside the workspace.")
                }
            }
        }
        return root
    }

    /**
     * Gives a forward-slash path relative to root, and "." when the path is root itself. A path
     * outside root shows only its file name, or the full path when it has no file name, as for a
     * filesystem root.
     */
    private fun relativeDisplayPath(root: Path, path: Path): String {
        val rootPath = root.toAbsolutePath().normalize()
        val target = path.toAbsolutePath().normalize()
        if (!target.startsWith(rootPath)) return target.fileName?.toString() ?: target.toString()
        // Backslashes are swapped so Windows paths reach the client in the same form as other
        // paths.
        val relative = rootPath.relativize(target).toString().replace('\\', '/')
        return relative.ifEmpty { "." }
    }

    /**
     * Copies the sanitizer parser's report tree (reports, then groups, then stack frames) into the
     * response types. Both the parse route and the run route use it, so their report format
     * matches.
     */
    private fun parseSanitizerReports(output: String): List<SanitizerReportResponse> {
        return SanitizerReportParser.parse(output).map { report ->
            SanitizerReportResponse(
                tool = report.tool,
                kind = report.kind,
                summary = report.summary,
                address = report.address,
                groups = report.groups.map { group ->
                    SanitizerGroupResponse(
                        role = group.role,
                        title = group.title,
                        thread = group.thread,
                        mutexes = group.mutexes,
                        frames = group.frames.map { frame ->
                            SanitizerFrameResponse(
                                index = frame.index,
                                address = frame.address,
                                function = frame.function,
                                file = frame.file,
                                line = frame.line,
                                column = frame.column,
                                system = frame.system,
                            )
                        },
                    )
                },
            )
        }
    }
}
