package app.routes

import com.altatix.projectmodel.nativebuild.SanitizerKind
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** What a finished tool wrote to stdout and stderr, and its exit code (-1 when stopped for taking too long). */
internal class ToolRun(val exitCode: Int, val output: String, val errors: String)

/**
 * Runs [command] in [dir] and waits at most [timeoutSeconds]. The streams go through files, so a
 * chatty tool never blocks on a full pipe; an interrupted caller stops the tool.
 */
internal fun runTool(dir: Path, command: List<String>, timeoutSeconds: Long, input: String? = null, environment: Map<String, String> = emptyMap()): ToolRun {
    val io = Files.createTempDirectory("tool")
    try {
        val out = io.resolve("out").toFile()
        val err = io.resolve("err").toFile()
        val builder = ProcessBuilder(command).directory(dir.toFile()).redirectOutput(out).redirectError(err)
        builder.environment().putAll(environment)
        if (input != null) builder.redirectInput(Files.writeString(io.resolve("in"), input).toFile())
        val process = try {
            builder.start()
        } catch (e: IOException) {
            return ToolRun(127, "", "${command.first()} could not be started: ${e.message}")
        }
        try {
            val finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            val late = if (finished) "" else "\nStopped after $timeoutSeconds s."
            return ToolRun(if (finished) process.exitValue() else -1, String(out.readBytes()), String(err.readBytes()) + late)
        } finally {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
    } finally {
        io.toFile().deleteRecursively()
    }
}

/**
 * Builds a program with `-fsanitize=…` and runs it: with CMake into build-sanitize-<kind> when the
 * project has a CMakeLists.txt (the [target] names the program), else with the compiler straight
 * from the [target] source file, or every C/C++ file at the project's top.
 */
object SanitizerRunner {
    class Result(val sanitizer: SanitizerKind, val buildDir: String?, val command: String, val exitCode: Int, val output: String)

    private val sourceExtensions = setOf("c", "cc", "cpp", "cxx")
    private const val BUILD_SECONDS = 600L
    private const val RUN_SECONDS = 120L

    fun run(projectRoot: Path, sanitizer: SanitizerKind, target: String?, args: List<String>): Result {
        val flags = listOf("-g", "-fno-omit-frame-pointer", "-fsanitize=${sanitizer.id}")
        val cmake = Files.isRegularFile(projectRoot.resolve("CMakeLists.txt"))
        // A direct build goes to a temporary folder, removed after the run.
        val buildDir = if (cmake) projectRoot.resolve("build-sanitize-${sanitizer.id}") else Files.createTempDirectory("sanitize")
        val shownDir = if (cmake) buildDir.fileName.toString() else null
        try {
            val steps = if (cmake) {
                val joined = flags.joinToString(" ")
                listOf(
                    listOf("cmake", "-S", projectRoot.toString(), "-B", buildDir.toString(), "-DCMAKE_BUILD_TYPE=Debug",
                        "-DCMAKE_C_FLAGS=$joined", "-DCMAKE_CXX_FLAGS=$joined", "-DCMAKE_EXE_LINKER_FLAGS=-fsanitize=${sanitizer.id}"),
                    listOf("cmake", "--build", buildDir.toString()) + listOfNotNull(target?.let { "--target" }, target),
                )
            } else {
                val sources = sourcesOf(projectRoot, target)
                val compiler = if (sources.all { it.fileName.toString().endsWith(".c") }) "cc" else "c++"
                listOf(listOf(compiler) + flags + sources.map { it.toString() } + listOf("-o", buildDir.resolve("program").toString()))
            }
            for (step in steps) {
                val done = runTool(projectRoot, step, BUILD_SECONDS)
                if (done.exitCode != 0) return Result(sanitizer, shownDir, step.joinToString(" "), done.exitCode, done.output + done.errors)
            }
            val program = (if (cmake) programIn(buildDir, target) else buildDir.resolve("program"))
                ?: return Result(sanitizer, shownDir, steps.last().joinToString(" "), 1, "The build made no program${target?.let { " named $it" }.orEmpty()} to run.")
            val command = listOf(program.toString()) + args
            // UBSan prints only the line unless asked for the stack.
            val done = runTool(projectRoot, command, RUN_SECONDS, environment = mapOf("UBSAN_OPTIONS" to "print_stacktrace=1"))
            return Result(sanitizer, shownDir, command.joinToString(" "), done.exitCode, done.output + done.errors)
        } finally {
            if (!cmake) buildDir.toFile().deleteRecursively()
        }
    }

    private fun sourcesOf(projectRoot: Path, target: String?): List<Path> {
        if (target != null) {
            val file = projectRoot.resolve(target.trimStart('/')).normalize()
            require(file.startsWith(projectRoot) && Files.isRegularFile(file)) { "No source file $target in the project." }
            return listOf(file)
        }
        val sources = Files.list(projectRoot).use { files -> files.filter { it.fileName.toString().substringAfterLast('.') in sourceExtensions }.sorted().toList() }
        return sources.ifEmpty { throw IllegalArgumentException("The project has no C/C++ source file to build.") }
    }

    /** The program named [target], else the first executable the build made (CMake's own files aside). */
    private fun programIn(buildDir: Path, target: String?): Path? = Files.walk(buildDir).use { paths ->
        paths.filter { path ->
            Files.isRegularFile(path) && Files.isExecutable(path) && !buildDir.relativize(path).startsWith("CMakeFiles") &&
                (target == null || path.fileName.toString() == target) && !path.fileName.toString().contains(".so")
        }.sorted().findFirst().orElse(null)
    }
}

/**
 * Reads AddressSanitizer, LeakSanitizer, ThreadSanitizer and UndefinedBehaviorSanitizer text into
 * reports: one per `==pid==ERROR: …Sanitizer` (or TSan `WARNING:`, or UBSan `runtime error`) line,
 * with the stacks that follow grouped under the line that names them ("freed by thread T0 here:").
 */
object SanitizerReportParser {
    class Frame(val index: Int, val address: String?, val function: String?, val file: String?, val line: Int?, val column: Int?, val system: Boolean)

    class Group(val role: String, val title: String, val thread: String?, val mutexes: List<String>) {
        val frames = mutableListOf<Frame>()
    }

    class Report(val tool: String, val kind: String, val address: String?) {
        var summary: String? = null
        val groups = mutableListOf<Group>()
    }

    private val header = Regex("""^(?:==\d+==\s*)?(?:ERROR|WARNING): (\w+Sanitizer): (.*)$""")
    private val runtimeError = Regex("""^(.+?):(\d+):(\d+): runtime error: (.*)$""")
    private val frameLine = Regex("""^#(\d+)\s+(?:(0x[0-9a-fA-F]+)\s+)?(?:in\s+)?(.*)$""")
    private val addressOf = Regex("""address (0x[0-9a-fA-F]+)""")
    private val threadOf = Regex("""(?:thread |by )(T\d+|main thread)""", RegexOption.IGNORE_CASE)
    private val mutexesOf = Regex("""\s*\(mutexes: ([^)]*)\)""")
    private val module = Regex("""\s*\(([^()]*\+0x[0-9a-fA-F]+)\)(?:\s*\(BuildId: \w+\))?$""")
    private val location = Regex("""^(.*?)\s*(\S+?):(\d+)(?::(\d+))?$""")

    fun parse(output: String): List<Report> {
        val reports = mutableListOf<Report>()
        var report: Report? = null
        for (line in output.lineSequence().map { it.trim() }) {
            val start = header.matchEntire(line)
            val ubsan = runtimeError.matchEntire(line)
            val frame = frameLine.matchEntire(line)
            val current = report
            when {
                start != null -> {
                    val message = start.groupValues[2]
                    val kind = message.substringBefore(" on ").substringBefore(" (pid=").trim()
                    report = Report(start.groupValues[1], kind, addressOf.find(message)?.groupValues?.get(1)).also(reports::add)
                }
                ubsan != null -> {
                    val (file, at, column, message) = ubsan.destructured
                    val group = Group("error", message, null, emptyList())
                    group.frames += Frame(0, null, null, file, at.toInt(), column.toInt(), false)
                    report = Report("UndefinedBehaviorSanitizer", message.substringBefore(':'), null).also { it.groups += group; reports += it }
                }
                current == null -> {}
                line.startsWith("SUMMARY: ") -> {
                    current.summary = line.removePrefix("SUMMARY: ").substringAfter(": ")
                    report = null
                }
                frame != null -> {
                    val group = current.groups.lastOrNull() ?: Group("error", current.kind, null, emptyList()).also(current.groups::add)
                    // UBSan's first frame repeats the line the report starts with.
                    if (current.tool == "UndefinedBehaviorSanitizer" && frame.groupValues[1] == "0") group.frames.clear()
                    group.frames += frame(frame.groupValues[1].toInt(), frame.groupValues[2].ifEmpty { null }, frame.groupValues[3])
                }
                else -> roleOf(line.lowercase())?.let { role ->
                    val mutexes = mutexesOf.find(line)?.groupValues?.get(1)?.split(',')?.map { it.trim() }.orEmpty()
                    val title = line.removeSuffix(":").replace(mutexesOf, "").removeSuffix(" here")
                    current.groups += Group(role, title, threadOf.find(line)?.groupValues?.get(1), mutexes)
                }
            }
        }
        return reports
    }

    /** The part a stack plays, from the line that introduces it; null for lines that introduce none. */
    private fun roleOf(text: String): String? = when {
        text.startsWith("read of size") || text.startsWith("write of size") || text.startsWith("atomic") -> "access"
        text.startsWith("freed by") -> "free"
        text.startsWith("location is") -> "location"
        text.contains("allocated by") -> "allocation"
        text.startsWith("previous") -> "previous-access"
        text.contains("leak of") -> "leak"
        text.startsWith("mutex ") && text.contains("created") -> "mutex"
        text.startsWith("thread ") && text.contains("created") -> "thread"
        else -> null
    }

    private fun frame(index: Int, address: String?, rest: String): Frame {
        val where = module.find(rest)
        val body = if (where != null) rest.substring(0, where.range.first) else rest
        val at = location.matchEntire(body)
        val function = (if (at != null) at.groupValues[1] else body).trim().ifEmpty { null }
        val file = at?.groupValues?.get(2)
        // Runtime, libc and library frames: no source file, a system path, or a reserved name.
        val system = file == null || file.startsWith("/usr/") || file.startsWith("../") || function == "_start" || function?.startsWith("__") == true
        return Frame(index, address, function, file, at?.groupValues?.get(3)?.toInt(), at?.groupValues?.get(4)?.toIntOrNull(), system)
    }
}
