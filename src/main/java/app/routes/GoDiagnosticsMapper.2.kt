package app.routes

import com.altatix.client.response.GoConfigResponse
import com.altatix.client.response.GoErrorSiteResponse
import com.altatix.client.response.GoFileConstraintResponse
import com.altatix.client.response.GoGcEventResponse
import com.altatix.client.response.GoGoroutineClusterResponse
import com.altatix.client.response.GoGoroutineSnapshotResponse
import com.altatix.client.response.GoPprofHotspotResponse
import com.altatix.client.response.GoPprofMetricResponse
import com.altatix.client.response.GoPprofSummaryResponse
import com.altatix.client.response.GoRaceGroupResponse
import com.altatix.client.response.GoRaceReportResponse
import com.altatix.client.response.GoSchedTickResponse
import com.altatix.client.response.GoStackFrameResponse
import com.altatix.client.response.GoTraceReportResponse
import com.altatix.diagnostic.go.GoGoroutineSnapshot
import com.altatix.diagnostic.go.GoStackFrame
import com.altatix.diagnostic.go.GoTraceReport
import com.altatix.profiler.golang.PprofSummary
import com.altatix.projectmodel.go.GoBuildConstraints
import com.altatix.projectmodel.go.GoErrorSite
import java.nio.file.Files
import java.nio.file.Path

// Turns project lookups (config, Go files, module roots, nested modules) and
// parsed Go diagnostics (race, goroutine, error, trace and pprof data) into
// response objects.
class GoDiagnosticsMapper(
    private val rootSupplier: () -> Path?,
    private val pathMapper: (Path) -> Path,
) {

    /** Open-project view of build configuration and the build constraints that apply here. */
    private fun buildConfigResponse(projectPath: String, file: String?): GoConfigResponse {
        val project = resolveProjectDir(projectPath)
        val workspace = pathMapper(project)
        val options = BuildSupport.buildOptions(workspace)
        val host = BuildSupport.goos()
        val hostArch = BuildSupport.goarch()
        val context = BuildSupport.contextFor(options, host, hostArch)
        val hasWorkFile = Files.isRegularFile(project.resolve("go.work"))
        // This is true for a go.mod in the project itself or in any direct child folder, so
        // hasGoMod can be true without a root go.mod.
        val hasGoModInSubdir = Files.isRegularFile(project.resolve("go.mod")) ||
            hasNestedGoModule(project)
        // The constraint scan only runs when the folder looks like Go: a module, a workspace, or a
        // selected .go file. Otherwise there are no hints.
        val hints = if (hasGoModInSubdir || hasWorkFile || file?.endsWith(".go") == true) {
            GoBuildConstraints.scanProject(project)
        } else {
            emptyList()
        }
        // Only plain .go paths get a constraint evaluation. Paths with the "lib:" prefix and
        // non-Go files leave the selection null.
        val selectedFile = file?.takeIf { it.endsWith(".go") && !it.startsWith("lib:") }
        val selection = if (selectedFile == null) {
            null
        } else {
            // A leading slash is trimmed so the path stays relative to the project. Normalizing
            // before the prefix check means "../" segments cannot reach outside it. An outside or
            // missing file gives a null selection rather than an error.
            val target = project.resolve(selectedFile.trimStart('/')).normalize()
            if (!target.startsWith(project) || !Files.isRegularFile(target)) {
                null
            } else {
                // If the file cannot be read, the selection is null instead of the request
                // failing.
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
     * Only one level of children is checked. If the listing fails, it counts as having no nested
     * module. `use` closes the directory stream.
     */
    private fun hasNestedGoModule(project: Path): Boolean =
        runCatching { Files.list(project).use { it.toList() } }
            .getOrDefault(emptyList())
            .any { Files.isDirectory(it) && Files.isRegularFile(it.resolve("go.mod")) }

    /**
     * Walks up from the parent of [dir] to the nearest directory inside [workspace]
     * that holds go.mod or go.work; falls back to [workspace].
     */
    private fun findModuleRoot(workspace: Path, dir: Path): Path {
        // The search starts at the parent, so [dir] itself is never checked. For workspace /w and
        // dir /w/a/b/x.go it checks /w/a/b, then /w/a, then /w.
        var current: Path? = dir.normalize().parent
        // If [dir] is not under [workspace], the loop does nothing and the workspace is returned.
        while (current != null && current.startsWith(workspace)) {
            if (Files.isRegularFile(current.resolve("go.mod")) ||
                Files.isRegularFile(current.resolve("go.work"))
            ) return current
            // Stops at the workspace so the walk never looks above it.
            if (current == workspace) break
            current = current.parent
        }
        return workspace
    }

    /** Resolves a folder-relative project path into an absolute directory inside the open folder. */
    private fun resolveProjectDir(projectPath: String): Path {
        // With no open folder there is nothing to resolve against, so this is a 409 rather than a
        // 400.
        val root = rootSupplier()
            ?: throw HttpStatusException(409, "Open a folder first.")
        // An empty or "." path means the open folder itself.
        if (projectPath.isBlank() || projectPath == ".") {
            return root
        }
        // Trimming the leading slash keeps "/x" under the root instead of making it absolute.
        // Normalizing lets the prefix check catch "../" escapes.
        val dir = root.resolve(projectPath.trimStart('/')).normalize()
        // A path outside the root and a missing directory both give the same 400.
        if (!dir.startsWith(root) || !Files.isDirectory(dir)) {
            throw HttpStatusException(400, "Project folder is outside the workspace.")
        }
        return dir
    }

    /** Validates a folder-relative .go file within [project] and returns the relative path. */
    private fun resolveGoFile(project: Path, fileParam: String): String {
        val file = project.resolve(fileParam.trimStart('/')).normalize()
        if (!file.startsWith(project) || !Files.isRegularFile(file)) {
            throw HttpStatusException(400, "Go file does not exist inside the project.")
        }
        // Backslashes become forward slashes, so the relative path looks the same on every OS.
        return project.relativize(file).toString().replace('\\', '/')
    }

    private fun toRaceReportResponses(output: String): List<GoRaceReportResponse> =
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

    private fun toStackFrameResponse(f: GoStackFrame) = GoStackFrameResponse(
        function = f.function, file = f.file, line = f.line,
        offset = f.offset, system = f.system,
    )

    private fun toGoroutineSnapshotResponse(s: GoGoroutineSnapshot) = GoGoroutineSnapshotResponse(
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

    private fun toErrorSiteResponse(
        e: GoErrorSite,
    ) = GoErrorSiteResponse(
        kind = e.kind,
        line = e.line,
        name = e.name,
        detail = e.detail,
        warning = e.warning,
    )

    private fun toTraceReportResponse(r: GoTraceReport) = GoTraceReportResponse(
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

    private fun toPprofSummaryResponse(file: String, s: PprofSummary): GoPprofSummaryResponse {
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
}
