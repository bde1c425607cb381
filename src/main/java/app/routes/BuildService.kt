package app.routes

import com.altatix.client.response.BuildMetricsResponse
import com.altatix.client.response.BuildProblemResponse
import com.altatix.client.response.BuildSummaryResponse
import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.TaskHistoryResponse
import com.altatix.client.response.TaskMetricsResponse
import com.altatix.client.response.UnitMetricsResponse
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The builder. A unit is a folder with a build file: its tool builds it in steps (tasks), each
 * the real program run as a child process in that folder. The compiler's problems are read from
 * the output as it comes, and each step is timed. Builds are kept for this run of the server.
 */
class BuildService {
    /** A build tool, known by its build [files], and the steps that build a folder with it. */
    private class Tool(val name: String, val files: List<String>, val steps: List<Pair<String, List<String>>>)

    private val tools = listOf(
        // An out-of-source build in build/, which the folder's file list leaves out.
        Tool("cmake", listOf("CMakeLists.txt"), listOf("configure" to listOf("cmake", "-S", ".", "-B", "build"), "build" to listOf("cmake", "--build", "build"))),
        // -k: go on past a failing file, so one build shows every file's errors.
        Tool("make", listOf("Makefile", "makefile", "GNUmakefile"), listOf("make" to listOf("make", "-k"))),
        Tool("go", listOf("go.mod"), listOf("build" to listOf("go", "build", "./..."))),
        Tool("maven", listOf("pom.xml"), listOf("compile" to listOf("mvn", "-B", "compile"))),
        Tool("gradle", listOf("build.gradle.kts", "build.gradle"), listOf("build" to listOf("gradle", "build"))),
    )

    private class BuildUnit(val id: String, val tool: Tool, val file: String)

    private class Task(val name: String, val command: String) {
        val startedAt = System.currentTimeMillis()
        @Volatile var finishedAt: Long? = null
        @Volatile var exitCode: Int? = null
    }

    private class Build(val id: String, val unit: BuildUnit) {
        val startedAt = System.currentTimeMillis()
        @Volatile var finishedAt: Long? = null
        @Volatile var state = "running"
        @Volatile var message: String? = null
        @Volatile var process: Process? = null
        val tasks = CopyOnWriteArrayList<Task>()
        val problems = CopyOnWriteArrayList<BuildProblemResponse>()
    }

    // Builds by open folder, then by unit id, oldest first.
    private val builds = ConcurrentHashMap<Path, ConcurrentHashMap<String, CopyOnWriteArrayList<Build>>>()
    private val nextId = AtomicLong()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Goes up as a build starts, stops or ends, or is cleared: the events feed lists the units again then. */
    val revision = MutableStateFlow(0L)

    /** The units among [files] (the folder's files, relative), with their last build. */
    fun listUnits(folder: Path, files: List<String>): List<BuildUnitResponse> = units(files).map { describe(folder, it) }

    /** Starts a build of each of [units] not building yet; an id not among [files]' units is refused. */
    fun startBuild(folder: Path, files: List<String>, units: List<String>): List<BuildUnitResponse> {
        val known = units(files).associateBy { it.id }
        val asked = units.map { known[it] ?: throw HttpStatusException(404, "No build file makes \"$it\" a unit of this folder.") }
        val byUnit = builds.getOrPut(folder) { ConcurrentHashMap() }
        for (unit in asked) {
            val history = byUnit.getOrPut(unit.id) { CopyOnWriteArrayList() }
            synchronized(history) {
                if (history.lastOrNull()?.state != "running") {
                    val build = Build(nextId.incrementAndGet().toString(), unit)
                    history += build
                    scope.launch { run(folder, build) }
                }
            }
        }
        revision.value++
        return asked.map { describe(folder, it) }
    }

    /** Kills the unit's running build and the processes it started. */
    fun stopUnit(folder: Path, id: String): BuildUnitResponse {
        val build = history(folder, id).last()
        if (build.state == "running") {
            build.state = "stopped"
            build.process?.let(::kill)
            revision.value++
        }
        return describe(folder, build.unit)
    }

    /** The problems of each unit's last build. */
    fun listProblems(folder: Path): List<BuildProblemResponse> =
        builds[folder].orEmpty().values.mapNotNull { it.lastOrNull() }.flatMap { it.problems }

    /** Forgets the builds of [units] (all when empty), stopping those still running; answers the ids cleared. */
    fun clearUnits(folder: Path, units: List<String>): List<String> {
        val byUnit = builds[folder] ?: return emptyList()
        val ids = units.ifEmpty { byUnit.keys.sorted() }.filter(byUnit::containsKey)
        for (id in ids) {
            if (byUnit[id]?.lastOrNull()?.state == "running") stopUnit(folder, id)
            byUnit.remove(id)
        }
        revision.value++
        return ids
    }

    fun showMetrics(folder: Path, unit: String): UnitMetricsResponse {
        val summaries = history(folder, unit).map { build ->
            val problems = build.problems.groupingBy { it.severity }.eachCount()
            BuildSummaryResponse(build.id, build.state, build.startedAt, duration(build.startedAt, build.finishedAt), problems["error"] ?: 0, problems["warning"] ?: 0)
        }
        return UnitMetricsResponse(unit, summaries, summaries.map { it.durationMs }.average().toLong())
    }

    fun showBuildMetrics(folder: Path, unit: String, id: String): BuildMetricsResponse {
        val build = history(folder, unit).firstOrNull { it.id == id } ?: throw HttpStatusException(404, "\"$unit\" has no build $id.")
        return BuildMetricsResponse(
            build.id, unit, build.state, build.startedAt, duration(build.startedAt, build.finishedAt), build.message,
            build.tasks.map { metrics(build, it, null) },
        )
    }

    /** The step [name] in each build of [unit], counting only [file]'s problems when given. */
    fun showTaskMetrics(folder: Path, unit: String, name: String, file: String?): TaskHistoryResponse =
        TaskHistoryResponse(unit, name, file, history(folder, unit).flatMap { build -> build.tasks.filter { it.name == name }.map { metrics(build, it, file) } })

    private fun history(folder: Path, unit: String): List<Build> =
        builds[folder]?.get(unit)?.takeIf { it.isNotEmpty() } ?: throw HttpStatusException(404, "\"$unit\" has not been built.")

    /** A folder's build file makes it a unit; with several, the first tool listed builds it. */
    private fun units(files: List<String>): List<BuildUnit> =
        files.groupBy({ it.substringBeforeLast('/', "") }, { it.substringAfterLast('/') }).mapNotNull { (dir, names) ->
            tools.firstNotNullOfOrNull { tool -> tool.files.firstOrNull { it in names }?.let { BuildUnit(projectId(dir), tool, if (dir.isEmpty()) it else "$dir/$it") } }
        }.sortedBy { it.id }

    private fun describe(folder: Path, unit: BuildUnit): BuildUnitResponse {
        val last = builds[folder]?.get(unit.id)?.lastOrNull()
        val problems = last?.problems.orEmpty().groupingBy { it.severity }.eachCount()
        return BuildUnitResponse(unit.id, unit.tool.name, unit.file, last?.state ?: "idle", last?.id, problems["error"] ?: 0, problems["warning"] ?: 0)
    }

    private fun metrics(build: Build, task: Task, file: String?): TaskMetricsResponse {
        val problems = build.problems.filter { it.task == task.name && (file == null || it.file == file) }
        return TaskMetricsResponse(
            build.id, task.name, task.command, duration(task.startedAt, task.finishedAt), task.exitCode,
            problems.count { it.severity == "error" }, problems.count { it.severity == "warning" },
        )
    }

    private fun duration(start: Long, end: Long?): Long = (end ?: System.currentTimeMillis()) - start

    /** Runs the unit's steps in turn until one fails or the build is stopped. */
    private fun run(folder: Path, build: Build) {
        val dir = folder.resolve(build.unit.id).normalize()
        try {
            for ((name, command) in build.unit.tool.steps) {
                if (build.state != "running") break
                val task = Task(name, command.joinToString(" "))
                build.tasks += task
                var started: Process? = null
                try {
                    val process = ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start()
                    started = process
                    build.process = process
                    // Stopped between the check above and the start: this one is killed too.
                    if (build.state != "running") kill(process)
                    process.inputStream.bufferedReader().useLines { lines ->
                        lines.forEach { line -> CompilerOutput.problem(line)?.let { build.problems += it.copy(unit = build.unit.id, build = build.id, task = name, file = relative(folder, dir, it.file)) } }
                    }
                    task.exitCode = process.waitFor()
                } catch (e: IOException) {
                    // The program is not installed, or the folder is gone.
                    build.message = "${command.first()} could not run: ${e.message}"
                } finally {
                    // A step whose output ended early (killed: its pipe closed under the reader) still
                    // gets the tool's exit code; join does not give way to interrupts.
                    if (task.exitCode == null) started?.let { task.exitCode = it.onExit().join().exitValue() }
                    task.finishedAt = System.currentTimeMillis()
                }
                if (task.exitCode != 0 && build.state == "running") build.state = "failed"
            }
        } finally {
            build.finishedAt = System.currentTimeMillis()
            if (build.state == "running") build.state = "succeeded"
            revision.value++
        }
    }

    /** A path the compiler printed (relative to the unit's folder, or absolute), relative to the open folder when inside it. */
    private fun relative(folder: Path, dir: Path, file: String): String {
        val path = dir.resolve(file).normalize()
        return if (path.startsWith(folder)) folder.relativize(path).joinToString("/") else file
    }

    /**
     * Build tools start compilers of their own: the whole tree goes. A child the tool starts while
     * it is being stopped is caught on a later pass; the tool goes last, so no orphan is left
     * holding its output pipe open.
     */
    private fun kill(process: Process) {
        for (pass in 1..10) {
            val children = process.toHandle().descendants().toList()
            if (children.isEmpty() && pass > 1) break
            children.forEach { it.destroyForcibly() }
            Thread.sleep(20)
        }
        process.destroyForcibly()
    }
}

/** Reads compilers' problem lines: `file:line[:column]: [fatal error|error|warning]: message` (gcc, clang, go, javac, make). */
internal object CompilerOutput {
    private val problemLine = Regex("""^([^\s:][^\s:]*):(\d+):(?:(\d+):)?\s*(?:(fatal error|error|warning|note):\s*)?(.+)$""")

    /** The problem on [line] (unit, build and task left blank), or null; notes belong to a problem already read. */
    fun problem(line: String): BuildProblemResponse? {
        val (file, number, column, severity, message) = problemLine.matchEntire(line.trimEnd())?.destructured ?: return null
        if (severity == "note") return null
        // Go and make print errors without a severity word.
        val level = if (severity == "warning") "warning" else "error"
        return BuildProblemResponse("", "", "", file, number.toInt(), column.toIntOrNull(), level, message.trim())
    }
}
