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
import com.altatix.client.response.GoEscapeAnnotationResponse
import com.altatix.client.response.GoEscapeResponse
import com.altatix.client.response.GoErrorChainResponse
import com.altatix.client.response.GoFieldLayoutResponse
import com.altatix.client.response.GoGenerateResponse
import com.altatix.client.response.GoPprofRunResponse
import com.altatix.client.response.GoRaceRunResponse
import com.altatix.client.response.GoStructLayoutResponse
import com.altatix.client.response.GoTraceRunResponse
import com.altatix.client.response.GoVulnReportResponse
import com.altatix.projectmodel.go.GoBuildOptions
import com.altatix.projectmodel.go.GoStructLayout
import com.altatix.projectmodel.go.GoVulncheckParser
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Installs the Go diagnostic HTTP routes. Each handler uses two roots: the raw resolved root for
 * reading files and for the process working directory, and the pathMapper result for looking up
 * and saving build options.
 */
class GoDiagnosticsMapper(
    private val rootSupplier: () -> Path,
    private val pathMapper: (Path) -> Path,
    private val runner: ProjectState,

    private val config: DebugRegistry?,
) {
    fun installRoutes(route: Route) {
        with(route) {
            get("/api/go/config") {
                val project = call.request.queryParameters["project"].orEmpty()
                // A blank `file` parameter counts as absent, so the config is loaded for the whole
                // project.
                val file = call.request.queryParameters["file"]?.takeIf { it.isNotBlank() }
                val response = runInterruptible(Dispatchers.IO) {
                    loadConfig(project, file)
                }
                call.respondJson(response)
            }

            post("/api/go/config") {
                val request = call.receiveJson(GoConfigUpdateRequest::class.java)
                val rawRoot = resolvePath(request.project)
                val root = pathMapper(rawRoot)
                // Options are saved under the mapped root, because later lookups through
                // BuildSupport.optionsFor use that same mapped key.
                BuildSupport.applyOptions(
                    projectRoot = root,
                    options = GoBuildOptions(request.goos, request.goarch, request.tags, request.cgoEnabled),
                )

                // The raw root is recorded for the current owner only after the options have been
                // saved.
                runner.record(ServiceLocator.currentOwner(), rawRoot)
                val response = runInterruptible(Dispatchers.IO) {
                    // The config is reloaded rather than echoing the request, so the response
                    // shows what was actually stored.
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
                val goBinary = ToolLocator().locate("go")?.toString()
                    ?: throw HttpStatusException(409, "Go is not installed on this machine.")
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                // The escape run happens from scanRoot, and the target is made relative to it.
                val scanRoot = normalizeAgainst(rawRoot, rawRoot.resolve(relPath))
                // Backslashes become forward slashes so the Go tool gets one path form, e.g.
                // "pkg\a.go" becomes "pkg/a.go".
                val target = scanRoot.relativize(rawRoot.resolve(relPath)).toString().replace('\\', '/')
                val annotations = kotlinx.coroutines.runInterruptible(Dispatchers.IO) {
                    EscapeRunner.run(goBinary, scanRoot, target, opts)
                }
                val mapped = annotations.map {
                    GoEscapeAnnotationResponse(it.file, it.line, it.column, it.kind, it.message)
                }
                // The counts are taken from the mapped annotations by exact kind string. Any other
                // kind is still listed but not counted.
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
                call.respondJson(listRaceReports(request.output))
            }

            post("/api/go/race/run") {
                val request = call.receiveJson(GoRaceRunRequest::class.java)
                val rawRoot = resolvePath(request.project)
                val goBinary = ToolLocator().locate("go")?.toString()
                    ?: throw HttpStatusException(409, "Go is not installed on this machine.")
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                // An empty package target defaults to "./...", which means every package under the
                // project.
                val pkg = request.pkg.trim().ifEmpty { "./..." }
                // A target starting with '-' would be read by the Go tool as a flag, not a
                // package, so it is rejected.
                if (pkg.startsWith("-")) {
                    throw HttpStatusException(400, "Package target must not start with '-'.")
                }
                // The order matters: flags first, then the optional `-run` pattern as its own
                // argument, and the package target last.
                val argv = buildList {
                    add(goBinary)
                    add("test")
                    add("-race")
                    add("-v")
                    // `-count=1` stops Go from reusing cached test results, so every request
                    // really runs the tests under the race detector.
                    add("-count=1")
                    addAll(BuildSupport.flagsFor(opts))
                    request.run?.trim()?.takeIf { it.isNotEmpty() }?.let {
                        add("-run")
                        add(it)
                    }
                    add(pkg)
                }
                val (exitCode, output) = runInterruptible(Dispatchers.IO) {
                    val pb = ProcessBuilder(argv)
                        .directory(rawRoot.toFile())
                        .redirectErrorStream(true)
                    pb.environment().putAll(BuildSupport.environmentFor(opts))
                    val process = pb.start()
                    // All output is read before waiting, so the child cannot stall on a full pipe.
                    val text = process.inputStream.bufferedReader().readText()
                    val exited = process.waitFor(120, TimeUnit.SECONDS)
                    if (!exited) {
                        // After a timeout, the process is killed and the exit code is reported as
                        // -1, with a note added to the captured output.
                        process.destroyForcibly()
                        -1 to text + "\nTimed out after 120s."
                    } else {
                        process.exitValue() to text
                    }
                }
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
                // A Go session is one whose runtime, split on '+', contains "go", e.g. "node+go"
                // matches but "golang" does not.
                val sessions = config
                    ?.sessions?.value
                    .orEmpty()
                    .filter { "go" in it.runtime.split('+') }
                    .map { it.runId }
                    .toSet()

                // A paused session is kept if it belongs to a Go session, or if any of its frames
                // points at a .go file or source.
                val livePaused = (config?.pausedSessions?.value).orEmpty()
                    .filter { paused ->
                        paused.runId in sessions ||
                            paused.frames.any { frame ->
                                frame.file?.endsWith(".go") == true || frame.source?.endsWith(".go") == true
                            }
                    }

                // A text in goroutine-dump form is built here, so live pauses go through the same
                // GoroutineParser as pasted dumps. Each entry is "goroutine <threadId> [reason]:",
                // then "fn()" and "\tfile:line" for each frame, then a blank line.
                val builder = StringBuilder()
                livePaused.forEach { paused ->
                    val reason = paused.reason.ifBlank { "paused" }
                    builder.appendLine("goroutine ${paused.threadId} [$reason]:")
                    paused.frames.forEach { frame ->
                        val fn = frame.function.ifBlank { "<unknown>" }
                        builder.appendLine("$fn()")
                        // The frame file is preferred, then the source, then a placeholder, so
                        // every frame line still parses.
                        val src = frame.file ?: frame.source ?: "unknown.go"
                        builder.appendLine("\t$src:${frame.line}")
                    }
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
                val goBinary = ToolLocator().locate("go")?.toString()
                    ?: throw HttpStatusException(409, "Go is not installed on this machine.")
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                val targetFile = rawRoot.resolve(relPath)
                // `go generate` runs from the file's own directory and gets only the file name. A
                // file directly under the root falls back to the root.
                val workingDir = targetFile.parent ?: rawRoot
                val command = listOf(goBinary, "generate", targetFile.fileName.toString())
                val (exitCode, output) = runInterruptible(Dispatchers.IO) {
                    val pb = ProcessBuilder(command)
                        .directory(workingDir.toFile())
                        .redirectErrorStream(true)
                    pb.environment().putAll(BuildSupport.environmentFor(opts))
                    val process = pb.start()
                    val text = process.inputStream.bufferedReader().readText()
                    val exited = process.waitFor(120, TimeUnit.SECONDS)
                    if (!exited) {
                        process.destroyForcibly()
                        -1 to text + "\nTimed out after 120s."
                    } else {
                        process.exitValue() to text
                    }
                }
                call.respondJson(
                    GoGenerateResponse(command = command, exitCode = exitCode, output = output),
                )
            }

            get("/api/go/file-marks") { FileMarksHandler(this@GoDiagnosticsMapper).handle(this) }

            get("/api/go/struct-layout") {
                val project = call.request.queryParameters["project"].orEmpty()
                val file = call.request.queryParameters["file"]?.takeIf { it.isNotBlank() }
                    ?: throw HttpStatusException(400, "Query parameter `file` is required.")
                val rawRoot = resolvePath(project)
                val relPath = relativeFile(rawRoot, file)
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                // The struct layout is computed for the goarch in this build context, so sizes and
                // offsets follow the configured target and not the host.
                val buildContext = BuildSupport.contextFor(opts, BuildSupport.defaultGoos(), BuildSupport.defaultGoarch())
                val content = runInterruptible(Dispatchers.IO) {
                    Files.readString(rawRoot.resolve(relPath))
                }
                // Reading the file runs on IO, and the CPU-bound layout analysis runs on Default.
                val structs = runInterruptible(Dispatchers.Default) {
                    GoStructLayout.analyze(
                        content,
                        GoStructLayout.archFor(buildContext.goarch),
                    )
                }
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
                val govulncheck = findGovulncheckBinaryOf()
                // A missing govulncheck gives a normal report carrying an install notice, not an
                // error, so the client can also fall back to pasted output.
                if (govulncheck == null) {
                    call.respondJson(
                        GoVulnReportResponse(
                            notice = "govulncheck is not installed. Run `go install golang.org/x/vuln/cmd/govulncheck@latest` or paste `govulncheck -json ./...` output.",
                        ),
                    )
                    return@post
                }
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                val pkg = request.pkg.trim().ifEmpty { "./..." }
                if (pkg.startsWith("-")) {
                    throw HttpStatusException(400, "Package target must not start with '-'.")
                }
                val argv = buildList {
                    add(govulncheck.toString())
                    add("-json")
                    // Build tags are passed as one comma-joined flag, e.g. ["integration",
                    // "linux"] becomes "-tags=integration,linux".
                    if (opts.tags.isNotEmpty()) add("-tags=${opts.tags.joinToString(",")}")
                    add(pkg)
                }
                val output = runInterruptible(Dispatchers.IO) {
                    // Only the output is kept. The exit code is discarded, and the report is built
                    // from the JSON output alone.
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

            post("/api/go/bench/diff") { BenchmarkDiffHandler().handle(this) }

            post("/api/go/trace/parse") {
                val request = call.receiveJson(GoTraceParseRequest::class.java, 5_000_000)
                call.respondJson(mapTraceReport(TraceParser.parse(request.output)))
            }

            post("/api/go/trace/run") {
                val request = call.receiveJson(GoTraceRunRequest::class.java)
                val rawRoot = resolvePath(request.project)
                val goBinary = ToolLocator().locate("go")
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
                // gctrace=1 prints a line per GC cycle, and schedtrace=500 prints scheduler state
                // every 500 ms. TraceParser reads these lines from the output. Because of map `+`,
                // this GODEBUG replaces any GODEBUG from the build options.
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
                val files = runInterruptible(Dispatchers.IO) { findProfilesOf(rawRoot) }
                call.respondJson(files)
            }

            post("/api/go/pprof/inspect") {
                val request = call.receiveJson(GoPprofInspectRequest::class.java)
                val rawRoot = resolvePath(request.project)
                val relPath = relativeFile(rawRoot, request.file)
                val summary = runInterruptible(Dispatchers.IO) {
                    PprofReader.summarize(rawRoot.resolve(relPath), request.metric)
                } ?: throw HttpStatusException(422, "Could not read Go pprof profile at $relPath.")
                call.respondJson(mapPprofSummary(relPath, summary))
            }

            post("/api/go/pprof/run") {
                val request = call.receiveJson(GoPprofRunRequest::class.java)
                val rawRoot = resolvePath(request.project)
                val goBinary = ToolLocator().locate("go")
                    ?: throw HttpStatusException(409, "Go is not installed on this machine.")
                val root = pathMapper(rawRoot)
                val opts = BuildSupport.optionsFor(root)
                // Any pattern containing "..." collapses to "." because `go test` refuses profile
                // flags with more than one package, e.g. "./pkg/..." becomes ".".
                val pkg = request.pkg.trim().ifEmpty { "." }.let { if (it.contains("...")) "." else it }
                if (pkg.startsWith("-")) {
                    throw HttpStatusException(400, "Package target must not start with '-'.")
                }
                // Each request gets its own temp directory, so parallel runs never overwrite each
                // other's profiles.
                val tempDir = runInterruptible(Dispatchers.IO) {
                    Files.createTempDirectory("wtfcode-go-pprof-")
                }
                try {
                    val cpuProfile = tempDir.resolve("cpu.pprof")
                    val memProfile = tempDir.resolve("mem.pprof")
                    val argv = buildList {
                        add(goBinary.toString())
                        add("test")
                        add("-count=1")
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
                    val cpu = runInterruptible(Dispatchers.IO) {
                        // A profile may be missing, e.g. when the build fails. The summary is then
                        // null instead of an error, and the exit code and output are still
                        // returned.
                        if (Files.isRegularFile(cpuProfile)) PprofReader.summarize(cpuProfile, "cpu")?.let { mapPprofSummary("cpu.pprof", it) } else null
                    }
                    val mem = runInterruptible(Dispatchers.IO) {
                        // The CPU profile is always summarized as "cpu". The memory metric comes
                        // from the request and defaults to "inuse_space".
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
                    // Cleanup runs on every path. runCatching keeps a failed delete from replacing
                    // the response or the original exception.
                    runCatching { tempDir.toFile().deleteRecursively() }
                }
            }
        }
    }

    companion object {
                private val ignoredDirs = setOf("vendor", "node_modules", "build", "dist", "bazel-bin", "bazel-out")
    }
}
