/*
 * Serves Go diagnostics over HTTP and turns the parsed results into response objects. Each handler
 * first resolves the project folder against the open root with resolvePath and checks any file
 * with relativeFile. It then either parses pasted tool output or runs the go toolchain or
 * govulncheck inside that folder. Build options are looked up under the path that pathMapper gives
 * for the raw project directory, while processes run in the raw directory itself. Blocking file
 * reads, process runs and directory walks go through runInterruptible on the IO dispatcher, and
 * text-only analysis runs on Default. The private helpers copy parser models field by field into
 * the response types sent with respondJson.
 */
package app.routes

import com.altatix.client.request.GoConfigUpdateRequest
import com.altatix.client.request.GoGenerateRequest
import com.altatix.client.request.GoGoroutinesParseRequest
import com.altatix.client.request.GoPprofInspectRequest
import com.altatix.client.request.GoPprofRunRequest
import com.altatix.client.request.GoRaceParseRequest
import com.altatix.client.request.GoRaceRunRequest
import com.altatix.client.request.GoTraceParseRequest
import com.altatix.client.request.GoTraceRunRequest
import com.altatix.client.request.GoVulnParseRequest
import com.altatix.client.request.GoVulnRunRequest
import com.altatix.client.response.GoConfigResponse
import com.altatix.client.response.GoErrorChainResponse
import com.altatix.client.response.GoErrorSiteResponse
import com.altatix.client.response.GoEscapeAnnotationResponse
import com.altatix.client.response.GoEscapeResponse
import com.altatix.client.response.GoFieldLayoutResponse
import com.altatix.client.response.GoFileConstraintResponse
import com.altatix.client.response.GoGcEventResponse
import com.altatix.client.response.GoGenerateResponse
import com.altatix.client.response.GoGoroutineClusterResponse
import com.altatix.client.response.GoGoroutineSnapshotResponse
import com.altatix.client.response.GoPprofHotspotResponse
import com.altatix.client.response.GoPprofMetricResponse
import com.altatix.client.response.GoPprofRunResponse
import com.altatix.client.response.GoPprofSummaryResponse
import com.altatix.client.response.GoRaceGroupResponse
import com.altatix.client.response.GoRaceReportResponse
import com.altatix.client.response.GoRaceRunResponse
import com.altatix.client.response.GoSchedTickResponse
import com.altatix.client.response.GoStackFrameResponse
import com.altatix.client.response.GoStructLayoutResponse
import com.altatix.client.response.GoTraceReportResponse
import com.altatix.client.response.GoTraceRunResponse
import com.altatix.client.response.GoVulnFindingResponse
import com.altatix.client.response.GoVulnReportResponse
import com.altatix.client.response.GoVulnTraceFrameResponse
import com.altatix.diagnostic.go.GoGoroutineSnapshot
import com.altatix.diagnostic.go.GoStackFrame
import com.altatix.diagnostic.go.GoTraceReport
import com.altatix.profiler.golang.PprofSummary
import com.altatix.projectmodel.go.GoBuildConstraints
import com.altatix.projectmodel.go.GoBuildOptions
import com.altatix.projectmodel.go.GoErrorSite
import com.altatix.projectmodel.go.GoStructLayout
import com.altatix.projectmodel.go.GoVulnReport
import com.altatix.projectmodel.go.GoVulncheckParser
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import stubs.go.GoVulnDatabase

/**
 * rootSupplier gives the open folder, and when it gives null every path lookup fails with 409.
 * pathMapper gives the path under which BuildSupport stores and reads build options. debugger is
 * optional, and when it is null the live goroutine route parses an empty dump.
 */
class GoDiagnosticsMapper(
    private val rootSupplier: () -> Path?,
    private val pathMapper: (Path) -> Path,
    private val projectState: ProjectState,

    private val debugger: DebugRegistry?,
) {
    /**
     * Registers every handler on the given route. Bad input is reported by throwing
     * HttpStatusException with the status code to send, such as 400 for bad paths or targets, 409
     * for a missing folder or go binary, and 422 for an unreadable profile.
     */
    fun installRoutes(route: Route) {
        with(route) {
            get("/api/go/config") {
                // A missing project parameter becomes the empty string, which resolvePath treats
                // as the workspace root.
                val project = call.request.queryParameters["project"].orEmpty()
                // A blank file parameter counts as absent, so loadConfig builds no file selection.
                val file = call.request.queryParameters["file"]?.takeIf { it.isNotBlank() }
                val response = runInterruptible(Dispatchers.IO) {
                    loadConfig(project, file)
                }
                call.respondJson(response)
            }

            // Stores new build options for the project, then answers with the same view as the GET
            // route but without a file selection.
            post("/api/go/config") {
                val request = call.receiveJson(GoConfigUpdateRequest::class.java)
                val rawRoot = resolvePath(request.project)
                // Options are stored under the mapped root, while projectState is given the raw
                // root.
                val root = pathMapper(rawRoot)
                BuildSupport.applyOptions(
                    projectRoot = root,
                    options = GoBuildOptions(request.goos, request.goarch, request.tags, request.cgoEnabled),
                )

                // This runs only after applyOptions returns, so if storing the options throws,
                // projectState is left unchanged.
                projectState.record(ServiceLocator.currentOwner(), rawRoot)
                val response = runInterruptible(Dispatchers.IO) {
                    loadConfig(request.project, null)
                }
                call.respondJson(response)
            }

            get("/api/go/escape") {
                val project = call.request.queryParameters["project"].orEmpty()
                val file = call.request.queryParameters["file"]?.takeIf { it.isNotBlank() }
                    ?: throw HttpStatusException(400, "Query parameter `file` is required.")
                val rawRoot = resolvePath(project)
                val relPath = relativeFile(rawRoot, file)
                // The go binary is looked up before any work starts, so a machine without Go gets
                // 409 instead of a failed process.
                val goBinary = ToolPaths.find("go")?.toString()
                    ?: throw HttpStatusException(409, "Go is not installed on this machine.")
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                // The analysis runs from the nearest enclosing module or workspace directory. For
                // example, with project root /w, file svc/api/h.go and a go.mod in /w/svc, the
                // walk starts at /w/svc/api, finds no module file there, and stops at /w/svc.
                val scanRoot = normalizeAgainst(rawRoot, rawRoot.resolve(relPath))
                // The file is given again relative to that scan root, with forward slashes; in the
                // example above this is api/h.go.
                val target = scanRoot.relativize(rawRoot.resolve(relPath)).toString().replace('\\', '/')
                val annotations = runInterruptible(Dispatchers.IO) {
                    EscapeRunner.run(goBinary, scanRoot, target, opts)
                }
                val mapped = annotations.map {
                    GoEscapeAnnotationResponse(it.file, it.line, it.column, it.kind, it.message)
                }
                // Counts are taken by exact kind string, so an annotation of any other kind
                // appears in the list but in none of the three counters.
                val response = GoEscapeResponse(
                    file = relPath,
                    annotations = mapped,
                    escapes = mapped.count { it.kind == "escape" },
                    inlines = mapped.count { it.kind == "inline" },
                    bces = mapped.count { it.kind == "bce" },
                )
                call.respondJson(response)
            }

            post("/api/go/race/parse") {
                val request = call.receiveJson(GoRaceParseRequest::class.java, 10_000_000)
                // Parses pasted race detector output without running anything. It shares
                // listRaceReports with the run route, so both return the same shape.
                call.respondJson(listRaceReports(request.output))
            }

            post("/api/go/race/run") {
                val request = call.receiveJson(GoRaceRunRequest::class.java)
                val rawRoot = resolvePath(request.project)
                val goBinary = ToolPaths.find("go")?.toString()
                    ?: throw HttpStatusException(409, "Go is not installed on this machine.")
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                // An empty package target defaults to ./..., which means every package under the
                // project.
                val pkg = request.pkg.trim().ifEmpty { "./..." }
                // go test would read a target that starts with a dash as a flag, so such a target
                // is refused with 400.
                if (pkg.startsWith("-")) {
                    throw HttpStatusException(400, "Package target must not start with '-'.")
                }
                // The flags come before the package target. -count=1 turns off go test result
                // caching, so each request really runs the tests, and -race makes the detector
                // print the reports that are parsed below.
                val argv = buildList {
                    add(goBinary)
                    add("test")
                    add("-race")
                    add("-v")
                    add("-count=1")
                    addAll(BuildSupport.flagsFor(opts))
                    // A blank or missing run pattern adds no -run flag, so all tests in the target
                    // run.
                    request.run?.trim()?.takeIf { it.isNotEmpty() }?.let {
                        add("-run")
                        add(it)
                    }
                    add(pkg)
                }
                val (exitCode, output) = runInterruptible(Dispatchers.IO) {
                    // stderr is merged into stdout, because the race detector writes its reports
                    // to stderr and the parser needs them in the same text.
                    val pb = ProcessBuilder(argv)
                        .directory(rawRoot.toFile())
                        .redirectErrorStream(true)
                    // The option-derived variables are laid over the environment the child
                    // inherits, replacing any variables with the same name.
                    pb.environment().putAll(BuildSupport.environmentFor(opts))
                    val process = pb.start()
                    // The output is read on a thread of its own while this one waits, so the child
                    // cannot stall on a full pipe and the timeout still applies.
                    var text = ""
                    val reader = thread(isDaemon = true) { text = process.inputStream.bufferedReader().readText() }
                    // waitFor only stops waiting after 120 seconds; it does not stop the process,
                    // which is why the kill steps below are needed.
                    val exited = process.waitFor(120, TimeUnit.SECONDS)
                    if (!exited) {
                        // After a timeout, the process and the test binary it started are killed
                        // and the exit code is reported as -1, with a note added to the captured
                        // output.
                        process.descendants().forEach { it.destroyForcibly() }
                        // The descendants are listed and killed before the parent, while they can
                        // still be found as its children. If only the parent were killed, the test
                        // binary could keep the pipe open and reader.join would not return.
                        process.destroyForcibly()
                        // Joining after the kill lets the reader reach end of stream, so text
                        // holds everything printed before the timeout.
                        reader.join()
                        -1 to text + "\nTimed out after 120s."
                    } else {
                        reader.join()
                        process.exitValue() to text
                    }
                }
                // The exact argv is sent back so the client can see which command produced the
                // output.
                call.respondJson(
                    GoRaceRunResponse(
                        command = argv,
                        exitCode = exitCode,
                        output = output,
                        reports = listRaceReports(output),
                    ),
                )
            }

            post("/api/go/goroutines/parse") {
                val request = call.receiveJson(GoGoroutinesParseRequest::class.java, 10_000_000)
                call.respondJson(mapGoroutineSnapshot(GoroutineParser.parse(request.dump)))
            }

            get("/api/go/goroutines/live") {
                // Collects the run ids of debug sessions whose runtime has go as one of its
                // plus-separated parts. For example, go+cgo splits into go and cgo and matches,
                // while golang does not match.
                val sessions = debugger
                    ?.sessions?.value
                    .orEmpty()
                    .filter { "go" in it.runtime.split('+') }
                    .map { it.runId }
                    .toSet()

                // A paused session is kept if it belongs to one of those runs or if any of its
                // frames has a file or source ending in .go. With no debugger, both lists are
                // empty.
                val livePaused = (debugger?.pausedSessions?.value).orEmpty()
                    .filter { paused ->
                        paused.runId in sessions ||
                            paused.frames.any { frame ->
                                frame.file?.endsWith(".go") == true || frame.source?.endsWith(".go") == true
                            }
                    }

                val builder = StringBuilder()
                livePaused.forEach { paused ->
                    val reason = paused.reason.ifBlank { "paused" }
                    builder.appendLine("goroutine ${paused.threadId} [$reason]:")
                    paused.frames.forEach { frame ->
                        val fn = frame.function.ifBlank { "<unknown>" }
                        builder.appendLine("$fn()")
                        // Frames with neither file nor source get unknown.go, so every location
                        // line still has the file:line shape the parser reads.
                        val src = frame.file ?: frame.source ?: "unknown.go"
                        builder.appendLine("\t$src:${frame.line}")
                    }
                    // A blank line ends each goroutine block, as in a real dump.
                    builder.appendLine()
                }

                call.respondJson(
                    mapGoroutineSnapshot(GoroutineParser.parse(builder.toString())),
                )
            }

            post("/api/go/generate") {
                val request = call.receiveJson(GoGenerateRequest::class.java)
                val rawRoot = resolvePath(request.project)
                val relPath = relativeFile(rawRoot, request.file)
                val goBinary = ToolPaths.find("go")?.toString()
                    ?: throw HttpStatusException(409, "Go is not installed on this machine.")
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                val targetFile = rawRoot.resolve(relPath)
                // go generate receives only the file name, so the process runs in the file's own
                // directory; the project root is used only if the resolved file has no parent.
                val workingDir = targetFile.parent ?: rawRoot
                val command = listOf(goBinary, "generate", targetFile.fileName.toString())
                // The output reader, the 120-second timeout and the kill order match the race run
                // route.
                val (exitCode, output) = runInterruptible(Dispatchers.IO) {
                    val pb = ProcessBuilder(command)
                        .directory(workingDir.toFile())
                        .redirectErrorStream(true)
                    pb.environment().putAll(BuildSupport.environmentFor(opts))
                    val process = pb.start()
                    var text = ""
                    val reader = thread(isDaemon = true) { text = process.inputStream.bufferedReader().readText() }
                    val exited = process.waitFor(120, TimeUnit.SECONDS)
                    if (!exited) {
                        process.descendants().forEach { it.destroyForcibly() }
                        process.destroyForcibly()
                        reader.join()
                        -1 to text + "\nTimed out after 120s."
                    } else {
                        reader.join()
                        process.exitValue() to text
                    }
                }
                call.respondJson(
                    GoGenerateResponse(command = command, exitCode = exitCode, output = output),
                )
            }

            get("/api/go/file-marks") { FileMarksHandler(this@GoDiagnosticsMapper).handleFileMarks(this) }

            get("/api/go/struct-layout") {
                val project = call.request.queryParameters["project"].orEmpty()
                val file = call.request.queryParameters["file"]?.takeIf { it.isNotBlank() }
                    ?: throw HttpStatusException(400, "Query parameter `file` is required.")
                val rawRoot = resolvePath(project)
                val relPath = relativeFile(rawRoot, file)
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                // Stored options are merged with the host defaults. Only the resulting goarch is
                // used here, to pick the architecture passed to the layout analysis.
                val buildContext = BuildSupport.contextFor(opts, BuildSupport.defaultGoos(), BuildSupport.defaultGoarch())
                val content = runInterruptible(Dispatchers.IO) {
                    Files.readString(rawRoot.resolve(relPath))
                }
                // The analysis works only on the text already read, so it runs on the Default
                // dispatcher rather than IO.
                val structs = runInterruptible(Dispatchers.Default) {
                    GoStructLayout.analyze(
                        content,
                        GoStructLayout.archFor(buildContext.goarch),
                    )
                }
                // Field sizes and alignments are renamed to their byte-suffixed response names,
                // and suggestedOrder is passed through as computed.
                val response = structs.map { s ->
                    GoStructLayoutResponse(
                        name = s.name,
                        line = s.line,
                        sizeBytes = s.sizeBytes,
                        alignBytes = s.alignBytes,
                        optimalSizeBytes = s.optimalSizeBytes,
                        wastedBytes = s.wastedBytes,
                        fields = s.fields.map { f ->
                            GoFieldLayoutResponse(
                                name = f.name,
                                type = f.type,
                                sizeBytes = f.size,
                                alignBytes = f.align,
                                offsetBytes = f.offset,
                                paddingBefore = f.paddingBefore,
                            )
                        },
                        suggestedOrder = s.suggestedOrder,
                    )
                }
                call.respondJson(response)
            }

            post("/api/go/vuln/parse") {
                val request = call.receiveJson(GoVulnParseRequest::class.java, 10_000_000)
                call.respondJson(mapVulnReportOf(GoVulncheckParser.parse(request.output)))
            }

            post("/api/go/vuln/run") {
                val request = call.receiveJson(GoVulnRunRequest::class.java)
                val rawRoot = resolvePath(request.project)
                // Looks for govulncheck through ToolPaths first, then in the GOPATH bin and home
                // go/bin directories.
                val govulncheck = findGovulncheckBinaryOf()
                // Without govulncheck the route does not throw. It answers with a report that
                // carries only a notice telling how to install the tool or paste its JSON output.
                if (govulncheck == null) {
                    call.respondJson(
                        GoVulnReportResponse(
                            notice = "govulncheck is not installed. Run `go install golang.org/x/vuln/cmd/govulncheck@latest` or paste `govulncheck -json ./...` output.",
                        ),
                    )
                    return@post
                }
                // govulncheck reads its advisories from the vulnerability database, an outside server.
                GoVulnDatabase.refusal()?.let { call.respondJson(it); return@post }
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                val pkg = request.pkg.trim().ifEmpty { "./..." }
                if (pkg.startsWith("-")) {
                    throw HttpStatusException(400, "Package target must not start with '-'.")
                }
                val argv = buildList {
                    add(govulncheck.toString())
                    add("-json")
                    // Only the build tags are passed as a flag, joined by commas; for example,
                    // tags integration and pg give -tags=integration,pg. With no tags the flag is
                    // left out.
                    if (opts.tags.isNotEmpty()) add("-tags=${opts.tags.joinToString(",")}")
                    add(pkg)
                }
                val output = runInterruptible(Dispatchers.IO) {
                    // The exit code is dropped and only the text is parsed. After a timeout the
                    // parser therefore gets whatever JSON was printed, followed by the timeout
                    // note.
                    runProcessOf(rawRoot, argv, environment = BuildSupport.environmentFor(opts), timeoutSeconds = 180).second
                }
                call.respondJson(mapVulnReportOf(GoVulncheckParser.parse(output)))
            }

            get("/api/go/errors") {
                val project = call.request.queryParameters["project"].orEmpty()
                val file = call.request.queryParameters["file"]?.takeIf { it.isNotBlank() }
                    ?: throw HttpStatusException(400, "Query parameter `file` is required.")
                val rawRoot = resolvePath(project)
                val relPath = relativeFile(rawRoot, file)
                val content = runInterruptible(Dispatchers.IO) {
                    Files.readString(rawRoot.resolve(relPath))
                }
                val report = runInterruptible(Dispatchers.Default) {
                    // The relative path is passed in, so the file in the report is
                    // project-relative and not an absolute path.
                    ErrorChainAnalyzer.analyze(relPath, content)
                }
                call.respondJson(
                    GoErrorChainResponse(
                        file = report.file,
                        sentinels = report.sentinels.map(::mapErrorSite),
                        customTypes = report.customTypes.map(::mapErrorSite),
                        wraps = report.wraps.map(::mapErrorSite),
                        checks = report.checks.map(::mapErrorSite),
                        warnings = report.warnings.map(::mapErrorSite),
                    ),
                )
            }

            post("/api/go/bench/diff") { BenchmarkDiffHandler().handleBenchmarkDiff(this) }

            post("/api/go/trace/parse") {
                val request = call.receiveJson(GoTraceParseRequest::class.java, 5_000_000)
                call.respondJson(mapTraceReport(TraceParser.parse(request.output)))
            }

            post("/api/go/trace/run") {
                val request = call.receiveJson(GoTraceRunRequest::class.java)
                val rawRoot = resolvePath(request.project)
                val goBinary = ToolPaths.find("go")
                    ?: throw HttpStatusException(409, "Go is not installed on this machine.")
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                val pkg = request.pkg.trim().ifEmpty { "./..." }
                if (pkg.startsWith("-")) {
                    throw HttpStatusException(400, "Package target must not start with '-'.")
                }
                val argv = buildList {
                    add(goBinary.toString())
                    add("test")
                    add("-count=1")
                    addAll(BuildSupport.flagsFor(opts))
                    request.run?.trim()?.takeIf { it.isNotEmpty() }?.let {
                        add("-run")
                        add(it)
                    }
                    add(pkg)
                }
                // gctrace=1 makes the Go runtime print a line for each GC cycle, and
                // schedtrace=500 prints a scheduler summary every 500 ms, both on stderr, which
                // runProcessOf merges into the text TraceParser reads. Because this pair is added
                // last, it replaces any GODEBUG value from the options.
                val env = BuildSupport.environmentFor(opts) + ("GODEBUG" to "gctrace=1,schedtrace=500")
                val (exitCode, output) = runInterruptible(Dispatchers.IO) {
                    runProcessOf(rawRoot, argv, environment = env, timeoutSeconds = 120)
                }
                val report = TraceParser.parse(output)
                call.respondJson(
                    GoTraceRunResponse(
                        command = argv,
                        exitCode = exitCode,
                        report = mapTraceReport(report),
                        rawOutput = output,
                    ),
                )
            }

            get("/api/go/pprof/files") {
                val project = call.request.queryParameters["project"].orEmpty()
                val rawRoot = resolvePath(project)
                // findProfilesOf returns at most 30 root-relative paths and skips hidden and
                // ignored folders.
                val files = runInterruptible(Dispatchers.IO) { findProfilesOf(rawRoot) }
                call.respondJson(files)
            }

            post("/api/go/pprof/inspect") {
                val request = call.receiveJson(GoPprofInspectRequest::class.java)
                val rawRoot = resolvePath(request.project)
                val relPath = relativeFile(rawRoot, request.file)
                val summary = runInterruptible(Dispatchers.IO) {
                    // A null summary means the profile could not be read as the given metric, and
                    // it is reported as 422 with the relative path.
                    PprofReader.summarize(rawRoot.resolve(relPath), request.metric)
                } ?: throw HttpStatusException(422, "Could not read Go pprof profile at $relPath.")
                call.respondJson(mapPprofSummary(relPath, summary))
            }

            post("/api/go/pprof/run") {
                val request = call.receiveJson(GoPprofRunRequest::class.java)
                val rawRoot = resolvePath(request.project)
                val goBinary = ToolPaths.find("go")
                    ?: throw HttpStatusException(409, "Go is not installed on this machine.")
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                // Any target containing ... is replaced by ., because go test refuses -cpuprofile
                // and -memprofile when more than one package is tested. For example, ./... and
                // ./pkg/... both become ., and an empty target also becomes .
                val pkg = request.pkg.trim().ifEmpty { "." }.let { if (it.contains("...")) "." else it }
                if (pkg.startsWith("-")) {
                    throw HttpStatusException(400, "Package target must not start with '-'.")
                }
                val tempDir = runInterruptible(Dispatchers.IO) {
                    // Each request gets its own temporary directory, so concurrent runs cannot
                    // overwrite each other's profiles. The finally block below deletes it.
                    Files.createTempDirectory("wtfcode-go-pprof-")
                }
                try {
                    val cpuProfile = tempDir.resolve("cpu.pprof")
                    val memProfile = tempDir.resolve("mem.pprof")
                    val argv = buildList {
                        add(goBinary.toString())
                        add("test")
                        add("-count=1")
                        // The profile paths are absolute paths inside the temporary directory, so
                        // where they land does not depend on the package directory go test runs
                        // in.
                        add("-cpuprofile=$cpuProfile")
                        add("-memprofile=$memProfile")
                        addAll(BuildSupport.flagsFor(opts))
                        request.run?.trim()?.takeIf { it.isNotEmpty() }?.let {
                            add("-run")
                            add(it)
                        }
                        add(pkg)
                    }
                    val (exitCode, output) = runInterruptible(Dispatchers.IO) {
                        runProcessOf(rawRoot, argv, environment = BuildSupport.environmentFor(opts), timeoutSeconds = 120)
                    }
                    // A profile is summarized only if the run produced it. A build failure leaves
                    // both summaries null, and the raw output still explains what went wrong.
                    val cpu = runInterruptible(Dispatchers.IO) {
                        if (Files.isRegularFile(cpuProfile)) PprofReader.summarize(cpuProfile, "cpu")?.let { mapPprofSummary("cpu.pprof", it) } else null
                    }
                    val mem = runInterruptible(Dispatchers.IO) {
                        // The CPU profile always uses the cpu metric, while the memory metric is
                        // taken from the request and defaults to inuse_space.
                        if (Files.isRegularFile(memProfile)) PprofReader.summarize(memProfile, request.metric ?: "inuse_space")?.let { mapPprofSummary("mem.pprof", it) } else null
                    }
                    call.respondJson(
                        GoPprofRunResponse(
                            command = argv,
                            exitCode = exitCode,
                            cpuSummary = cpu,
                            memSummary = mem,
                            rawOutput = output,
                        ),
                    )
                } finally {
                    // Cleanup errors are swallowed, so they cannot replace the response already
                    // sent or an exception already being thrown.
                    runCatching { tempDir.toFile().deleteRecursively() }
                }
            }
        }
    }

// Turns project lookups (config, Go files, module roots, nested modules) and
// parsed Go diagnostics (race, goroutine, error, trace and pprof data) into
// response objects.

    /** Open-project view of build configuration and the build constraints that apply here. */
    private fun loadConfig(projectPath: String, file: String?): GoConfigResponse {
        val project = resolvePath(projectPath)
        val workspace = pathMapper(project)
        val options = BuildSupport.optionsFor(workspace)
        val host = BuildSupport.defaultGoos()
        val hostArch = BuildSupport.defaultGoarch()
        val context = BuildSupport.contextFor(options, host, hostArch)
        // go.work is looked for only directly in the project folder.
        val hasWorkFile = Files.isRegularFile(project.resolve("go.work"))
        // This flag is true when go.mod sits in the project folder or in any direct subfolder.
        val hasGoModInSubdir = Files.isRegularFile(project.resolve("go.mod")) ||
            hasNestedGoModule(project)
        // The project-wide constraint scan runs only if there is a module, a go.work file, or a
        // selected .go file; otherwise the list of hints is empty.
        val hints = if (hasGoModInSubdir || hasWorkFile || file?.endsWith(".go") == true) {
            GoBuildConstraints.scanProject(project)
        } else {
            emptyList()
        }
        // Files that do not end in .go, and names starting with lib:, get no selection.
        val selectedFile = file?.takeIf { it.endsWith(".go") && !it.startsWith("lib:") }
        val selection = if (selectedFile == null) {
            null
        } else {
            // Leading slashes are stripped and the path is normalized before the containment
            // check. For example, ../x.go resolves outside the project, and the selection is null
            // instead of an error.
            val target = project.resolve(selectedFile.trimStart('/')).normalize()
            if (!target.startsWith(project) || !Files.isRegularFile(target)) {
                null
            } else {
                // An unreadable file also gives a null selection instead of failing the request.
                runCatching { Files.readString(target) }.getOrNull()?.let {
                    val result = GoBuildConstraints.evaluate(
                        target.fileName.toString(),
                        it,
                        context,
                    )
                    GoFileConstraintResponse(
                        file = selectedFile,
                        included = result.included,
                        expression = result.expression,
                        customTags = result.customTags,
                        reason = result.reason,
                    )
                }
            }
        }
        // projectPath echoes the parameter as received, not the resolved absolute path.
        return GoConfigResponse(
            projectPath = projectPath,
            hasGoMod = hasGoModInSubdir,
            hasGoWork = hasWorkFile,
            targetGoos = context.goos,
            targetGoarch = context.goarch,
            hostGoos = host,
            hostGoarch = hostArch,
            userTags = options.tags,
            cgoEnabled = context.cgoEnabled,
            constraints = hints,
            selection = selection,
        )
    }

    /**
     * Only one level down is checked: a go.mod in project/a counts, but one in project/a/b does
     * not. If the folder cannot be listed, the answer is false.
     */
    private fun hasNestedGoModule(project: Path): Boolean =
        runCatching { Files.list(project).use { it.toList() } }
            .getOrDefault(emptyList())
            .any { Files.isDirectory(it) && Files.isRegularFile(it.resolve("go.mod")) }

    /**
     * Walks up from the parent of [dir] to the nearest directory inside [workspace]
     * that holds go.mod or go.work; falls back to [workspace].
     */
    private fun normalizeAgainst(workspace: Path, dir: Path): Path {
        // The search starts at the parent, so when dir names a file, the first folder checked is
        // the one holding that file.
        var current: Path? = dir.normalize().parent
        while (current != null && current.startsWith(workspace)) {
            if (Files.isRegularFile(current.resolve("go.mod")) ||
                Files.isRegularFile(current.resolve("go.work"))
            ) return current
            // The workspace is the last folder checked. Above it the loop condition fails anyway,
            // and the fallback below returns the workspace whether or not it has a module file.
            if (current == workspace) break
            current = current.parent
        }
        return workspace
    }

    /** Resolves a folder-relative project path into an absolute directory inside the open folder. */
    fun resolvePath(projectPath: String): Path {
        val root = rootSupplier()
            ?: throw HttpStatusException(409, "Open a folder first.")
        // A blank path or a single dot means the open folder itself, with no existence check.
        if (projectPath.isBlank() || projectPath == ".") {
            return root
        }
        // Leading slashes are stripped, so /svc becomes root/svc. A path such as ../other
        // normalizes outside the root and gets 400.
        val dir = root.resolve(projectPath.trimStart('/')).normalize()
        // A folder that is inside the root but does not exist gets the same 400 message.
        if (!dir.startsWith(root) || !Files.isDirectory(dir)) {
            throw HttpStatusException(400, "Project folder is outside the workspace.")
        }
        return dir
    }

    /** Validates a folder-relative .go file within [project] and returns the relative path. */
    fun relativeFile(project: Path, fileParam: String): String {
        val file = project.resolve(fileParam.trimStart('/')).normalize()
        if (!file.startsWith(project) || !Files.isRegularFile(file)) {
            throw HttpStatusException(400, "Go file does not exist inside the project.")
        }
        // For example, project /w with parameter /cmd/main.go returns cmd/main.go. Backslashes are
        // turned into forward slashes so Windows paths match what clients send.
        return project.relativize(file).toString().replace('\\', '/')
    }

    /**
     * Copies each parsed race report with its groups and frames into response objects. The run
     * route also calls this on captured test output.
     */
    private fun listRaceReports(output: String): List<GoRaceReportResponse> =
        RaceReportParser.parse(output).map { report ->
            GoRaceReportResponse(
                summary = report.summary,
                address = report.address,
                groups = report.groups.map { group ->
                    GoRaceGroupResponse(
                        role = group.role,
                        title = group.title,
                        goroutine = group.goroutine,
                        address = group.address,
                        frames = group.frames.map(::toStackFrameResponse),
                    )
                },
            )
        }

    /**
     * Shared by the race and goroutine mappings, so stack frames have the same shape in both
     * responses.
     */
    private fun toStackFrameResponse(f: GoStackFrame) = GoStackFrameResponse(
        function = f.function, file = f.file, line = f.line,
        offset = f.offset, system = f.system,
    )

    /**
     * A cluster with no creating frame keeps createdBy as null.
     */
    private fun mapGoroutineSnapshot(s: GoGoroutineSnapshot) = GoGoroutineSnapshotResponse(
        total = s.total,
        blocked = s.blocked,
        suspectLeaks = s.suspectLeaks,
        clusters = s.clusters.map { c ->
            GoGoroutineClusterResponse(
                signature = c.signature, state = c.state, category = c.category,
                count = c.count, maxWaitMinutes = c.maxWaitMinutes,
                suspectLeak = c.suspectLeak, goroutineIds = c.goroutineIds,
                sampleFrames = c.sampleFrames.map(::toStackFrameResponse),
                createdBy = c.createdBy?.let(::toStackFrameResponse),
            )
        },
    )

    /**
     * Used for all five error categories, so sentinels, custom types, wraps, checks and warnings
     * share one site shape.
     */
    private fun mapErrorSite(
        e: GoErrorSite,
    ) = GoErrorSiteResponse(
        kind = e.kind,
        line = e.line,
        name = e.name,
        detail = e.detail,
        warning = e.warning,
    )

    /**
     * Copies the GC and scheduler samples field by field. The totals and maxima come from
     * TraceParser and are not recomputed here.
     */
    private fun mapTraceReport(r: GoTraceReport) = GoTraceReportResponse(
        gcEvents = r.gcEvents.map { g ->
            GoGcEventResponse(
                cycle = g.cycle, atSeconds = g.atSeconds, cpuPercent = g.cpuPercent,
                totalStwMs = g.totalStwMs, concurrentMarkMs = g.concurrentMarkMs,
                heapBeforeMb = g.heapBeforeMb, heapAfterMb = g.heapAfterMb,
                heapLiveMb = g.heapLiveMb, goalMb = g.goalMb,
            )
        },
        schedTicks = r.schedTicks.map { t ->
            GoSchedTickResponse(
                atMs = t.atMs, gomaxprocs = t.gomaxprocs, idleProcs = t.idleProcs,
                threads = t.threads, runQueue = t.runQueue,
            )
        },
        totalStwMs = r.totalStwMs, maxStwMs = r.maxStwMs,
        peakHeapMb = r.peakHeapMb, maxRunQueue = r.maxRunQueue,
    )

    /**
     * The file label comes from the caller: the relative path when inspecting a file, or the fixed
     * names cpu.pprof and mem.pprof after a run, so the temporary directory never shows in
     * responses.
     */
    private fun mapPprofSummary(file: String, s: PprofSummary): GoPprofSummaryResponse {
        val metrics = s.sampleTypes.map { GoPprofMetricResponse(it.type, it.unit, it.total) }
        val hotspots = s.hotspots.map { h ->
            GoPprofHotspotResponse(
                function = h.function,
                file = h.file,
                line = h.line,
                self = h.self,
                cum = h.cum,
                selfPct = h.selfPct,
                cumPct = h.cumPct,
            )
        }
        return GoPprofSummaryResponse(
            file = file,
            metrics = metrics,
            selectedType = s.selectedType,
            unit = s.unit,
            total = s.total,
            hotspots = hotspots,
        )
    }

// Maps govulncheck reports, finds the govulncheck binary, resolves file paths and glob patterns,
// runs external processes and lists profile files.

  private fun mapVulnReportOf(report: GoVulnReport): GoVulnReportResponse = GoVulnReportResponse(
    reachableCount = report.reachableCount,
    importedCount = report.importedCount,
    moduleOnlyCount = report.moduleOnlyCount,
    findings = report.findings.map { f ->
      GoVulnFindingResponse(
        osvId = f.osvId,
        summary = f.summary,
        aliases = f.aliases,
        module = f.module,
        foundVersion = f.foundVersion,
        fixedVersion = f.fixedVersion,
        reachability = f.reachability,
        trace = f.trace.map { t ->
          GoVulnTraceFrameResponse(t.module, t.pkg, t.function, t.file, t.line)
        },
      )
    },
  )

  /**
   * A tool found through ToolPaths wins. Otherwise GOPATH/bin is tried before the home go/bin
   * folder, and only a regular file that is executable qualifies.
   */
  private fun findGovulncheckBinaryOf(): Path? {
    val fromPath = ToolPaths.find("govulncheck")
    if (fromPath != null) return fromPath
    // Without a user.home property the result is null, and GOPATH is not tried either.
    val home = System.getProperty("user.home") ?: return null
    val homePath = Path.of(home)
    return listOfNotNull(
      System.getenv("GOPATH")?.takeIf { it.isNotBlank() }?.let { Path.of(it) }?.resolve("bin/govulncheck"),
      homePath.resolve("go/bin/govulncheck"),
    ).firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
  }

  // Resolves the output file against the root first, then next to the base file; falls back to an sqlc config.
  fun resolveFilePathOf(
    root: Path,
    baseFile: Path,
    target: String?,
    outputFile: String?,
  ): String? {
    // For example, with root /w, base file /w/db/query.go and output models.go, the code tries
    // /w/models.go first and then /w/db/models.go, returning db/models.go if only the second
    // exists. Both candidates must stay inside the root.
    outputFile?.takeIf { it.isNotBlank() }?.let { relative ->
      val direct = root.resolve(relative.trimStart('/')).normalize()
      if (direct.startsWith(root) && Files.isRegularFile(direct)) {
        return root.relativize(direct).toString().replace('\\', '/')
      }
      val sibling = baseFile.parent?.resolve(relative.trimStart('/'))?.normalize()
      if (sibling != null && sibling.startsWith(root) && Files.isRegularFile(sibling)) {
        return root.relativize(sibling).toString().replace('\\', '/')
      }
    }
    // The sqlc fallback applies only when no output file matched. The target is matched without
    // regard to case, and the config name returned is relative to the root, with yaml tried before
    // yml and json.
    if (target?.lowercase(Locale.ROOT)?.contains("sqlc") == true) {
      listOf("sqlc.yaml", "sqlc.yml", "sqlc.json").forEach { name ->
        if (Files.isRegularFile(root.resolve(name))) return name
      }
    }
    return null
  }

  // Expands embed-style patterns relative to the base file's directory into root-relative file paths.
  fun matchPatternsOf(root: Path, baseFile: Path, patterns: List<String>): List<String> {
    // Patterns are resolved from the base file's folder, so a base file with no parent yields no
    // matches.
    val baseDir = baseFile.parent ?: return emptyList()
    // An insertion-ordered set drops duplicates when several patterns name the same file.
    val paths = linkedSetOf<String>()
    patterns.forEach { raw ->
      val pattern = raw.removePrefix("all:").trim().trimStart('/')
      // Patterns with any .. segment are skipped outright, so matches cannot climb above the base
      // folder.
      if (pattern.isEmpty() || pattern.split('/').any { it == ".." }) return@forEach

      val direct = baseDir.resolve(pattern).normalize()
      if (direct.startsWith(baseDir) && Files.isRegularFile(direct)) {
        paths += root.relativize(direct).toString().replace('\\', '/')
        return@forEach
      }
      // A pattern naming a folder adds at most 20 regular files, found up to four levels deep. IO
      // errors during the walk are swallowed.
      if (direct.startsWith(baseDir) && Files.isDirectory(direct)) {
        runCatching {
          Files.walk(direct, 4).use { stream ->
            stream.filter { Files.isRegularFile(it) }.limit(20).forEach { path ->
              paths += root.relativize(path).toString().replace('\\', '/')
            }
          }
        }
        return@forEach
      }

      // A pattern that is not valid glob syntax is skipped and does not fail the request.
      val matcher = runCatching { FileSystems.getDefault().getPathMatcher("glob:$pattern") }.getOrNull() ?: return@forEach
      runCatching {
        Files.walk(baseDir, 4).use { stream ->
          stream.filter { Files.isRegularFile(it) }.forEach { path ->
            val rel = baseDir.relativize(path)
            if (paths.size < 25 && matcher.matches(rel)) {
              paths += root.relativize(path).toString().replace('\\', '/')
            }
          }
        }
      }
    }
    // Folder expansions do not check the cap, so the sorted list is cut to 25 at the end.
    return paths.sorted().take(25)
  }

  private fun runProcessOf(
    dir: Path,
    command: List<String>,
    environment: Map<String, String>,
    timeoutSeconds: Long,
  ): Pair<Int, String> {
    // The given variables are laid over the inherited environment, and stderr is merged into the
    // output text.
    val process = ProcessBuilder(command)
      .directory(dir.toFile())
      .redirectErrorStream(true)
      .apply { environment().putAll(environment) }
      .start()
    // Output is read to end of stream on a thread of its own while this one waits, so a chatty
    // process cannot fill the pipe and stall and the timeout still applies; stderr arrives merged
    // into the same text.
    var output = ""
    val reader = thread(isDaemon = true) { output = process.inputStream.bufferedReader().readText() }
    // After the timeout the descendants are killed before the parent so the pipe closes and the
    // reader can finish.
    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
      process.descendants().forEach { it.destroyForcibly() }
      process.destroyForcibly()
      reader.join()
      // The note names the limit used; for example, a timeout of 180 gives the suffix "Timed out
      // after 180s." and exit code -1.
      return -1 to "$output\nTimed out after ${timeoutSeconds}s."
    }
    reader.join()
    return process.exitValue() to output
  }

  // Lists up to 30 pprof profile files under the root, skipping hidden and ignored directories.
  private fun findProfilesOf(root: Path): List<String> {
    val results = mutableListOf<String>()
    // A failing walk is swallowed, and the paths found before the failure are still returned.
    runCatching {
      Files.walk(root, 6).use { stream ->
        val iterator = stream.iterator()
        // The walk stops at 30 matches, so which files are listed depends on walk order; sorting
        // happens only afterwards.
        while (iterator.hasNext() && results.size < 30) {
          val path = iterator.next()
          if (!Files.isRegularFile(path)) continue
          val relative = root.relativize(path).toString().replace('\\', '/')
          // Every segment is checked, the file name included. For example, .cache/cpu.pprof,
          // build/cpu.pprof and .cpu.pprof are all skipped.
          if (relative.split('/').any { it.startsWith(".") || it in ignoredDirs }) continue
          val name = path.fileName.toString().lowercase(Locale.ROOT)
          // Extensions are compared in lower case, so CPU.PPROF and heap.pb.gz both count.
          if (name.endsWith(".pprof") || name.endsWith(".pb.gz") || name.endsWith(".prof")) {
            results += relative
          }
        }
      }
    }
    return results.sorted()
  }

    companion object {
                /**
                 * These names are compared against each segment of a root-relative path, at any
                 * depth.
                 */
                private val ignoredDirs = setOf("vendor", "node_modules", "build", "dist", "bazel-bin", "bazel-out")
    }
}
