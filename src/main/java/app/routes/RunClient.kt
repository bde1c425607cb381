package app.routes

import com.altatix.client.Json
import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunAskResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunDraftResponse
import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunProcessStats
import com.altatix.client.response.RunResponse
import com.altatix.client.response.RunStats
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.logindexer.RunHints
import dev.langchain4j.model.chat.ChatModel
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.module.kotlin.readValue

/**
 * The runner: run configurations saved per folder (a JSON file that [storeOf] places, beside the
 * folder's index), configurations suggested by the project's files, and a supervisor of the runs
 * it starts: child processes in their folder with their environment, each with a byte-cursor
 * output log, stats read from /proc, and state flows. Draft and ask go to [model].
 */
class RunClient(private val storeOf: (Path) -> Path, private val model: ChatModel) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val storeLock = Mutex()
    // The folder of every configuration read so far, so the routes that name only an id find it.
    private val folders = ConcurrentHashMap<String, Path>()
    private val runs = ConcurrentHashMap<String, Run>()
    private val runsState = MutableStateFlow<List<RunResponse>>(emptyList())

    // Configurations

    suspend fun listConfigurations(folder: Path): List<RunConfigurationResponse> = storeLock.withLock { read(folder) }

    /** Adds [request] under a new id, or overwrites the configuration [id]. */
    suspend fun saveConfiguration(folder: Path, request: RunConfigurationRequest, id: String? = null): RunConfigurationResponse =
        storeLock.withLock {
            val saved = read(folder)
            if (id != null && saved.none { it.id == id }) throw RunException(404, "There is no configuration $id in this folder.")
            val entry = RunConfigurationResponse(id ?: UUID.randomUUID().toString(), request)
            write(folder, if (id == null) saved + entry else saved.map { if (it.id == id) entry else it })
            entry
        }

    /** Puts the named ids first, in the order given; the others keep their order after them. */
    suspend fun reorderConfigurations(folder: Path, ids: List<String>): List<RunConfigurationResponse> = storeLock.withLock {
        val saved = read(folder)
        val ordered = ids.distinct().mapNotNull { id -> saved.firstOrNull { it.id == id } } + saved.filter { it.id !in ids }
        write(folder, ordered)
        ordered
    }

    suspend fun deleteConfiguration(id: String) {
        storeLock.withLock {
            val folder = folders[id] ?: throw RunException(404, "There is no configuration $id.")
            write(folder, read(folder).filter { it.id != id })
            folders.remove(id)
        }
    }

    private suspend fun configuration(id: String): Pair<Path, RunConfigurationResponse> = storeLock.withLock {
        val folder = folders[id] ?: throw RunException(404, "There is no configuration $id.")
        folder to (read(folder).firstOrNull { it.id == id } ?: throw RunException(404, "There is no configuration $id."))
    }

    private suspend fun read(folder: Path): List<RunConfigurationResponse> = runInterruptible(Dispatchers.IO) {
        val file = storeOf(folder)
        val saved = if (file.exists()) Json.mapper.readValue<List<RunConfigurationResponse>>(file.readText()) else emptyList()
        saved.forEach { folders[it.id] = folder }
        saved
    }

    private suspend fun write(folder: Path, configurations: List<RunConfigurationResponse>) = runInterruptible(Dispatchers.IO) {
        val file = storeOf(folder)
        Files.createDirectories(file.parent)
        // Written beside and moved over, so a crash never leaves half a file.
        val next = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.write(next, Json.mapper.writeValueAsBytes(configurations))
        Files.move(next, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        configurations.forEach { folders[it.id] = folder }
    }

    // Suggestions, draft and ask

    /** The start commands the project's [files] (relative paths) declare. */
    suspend fun scanSuggestions(folder: Path, files: List<String>): List<RunSuggestionResponse> =
        runInterruptible(Dispatchers.IO) { RunSuggestionScan(folder, files).scan() }

    /**
     * The suggestion that shares most words with what was [asked] and [mentions]; the model's
     * answer to the same request is attached as the note.
     */
    suspend fun createDraft(folder: Path, files: List<String>, asked: String, mentions: List<String>): RunDraftResponse {
        val suggestions = scanSuggestions(folder, files)
        val words = "$asked ${mentions.joinToString(" ")}".lowercase().split(Regex("\\W+")).filter { it.length > 1 }.toSet()
        val best = suggestions.map { it to it.describe().lowercase().split(Regex("\\W+")).count(words::contains) }
            .filter { it.second > 0 }.maxByOrNull { it.second }?.first
        val note = runInterruptible(Dispatchers.IO) {
            model.chat("Draft a run configuration for: $asked\nMentioned: ${mentions.joinToString()}\nThe project's start commands:\n" +
                suggestions.joinToString("\n") { "- ${it.describe()}" })
        }
        return RunDraftResponse(best?.definition, best?.reason, note)
    }

    /** The model's answer, given the saved configurations, the suggestions and the asked run's latest output. */
    suspend fun askRunner(folder: Path, files: List<String>, request: RunAskRequest): RunAskResponse {
        val saved = listConfigurations(folder).map { RunSuggestionResponse(it.definition, reason = "saved") }
        val output = request.runId?.let { id -> runs[id]?.log?.tail(4_096) }.orEmpty()
        val prompt = "Question about running this project: ${request.question}\nConfigurations:\n" +
            (saved + scanSuggestions(folder, files)).joinToString("\n") { "- ${it.describe()}" } +
            (if (output.isNotEmpty()) "\nLatest output of the run:\n$output" else "")
        return RunAskResponse(runInterruptible(Dispatchers.IO) { model.chat(prompt) })
    }

    private fun RunSuggestionResponse.describe(): String =
        "${definition.name}: ${commandOf(definition.launch).joinToString(" ")} in ${definition.cwd} ($reason)"

    // Docker containers as run targets need the Docker engine: its stand-in answers.

    fun listDockerContainers(folder: Path): Nothing = DockerEngine.containers(folder)

    fun watchDockerContainer(folder: Path, id: String): Nothing = DockerEngine.watch(folder, id)

    // Runs

    fun runFlow(): StateFlow<List<RunResponse>> = runsState.asStateFlow()

    fun getRun(id: String): RunResponse = run(id).response()

    fun fetchRun(id: String): RunResponse = getRun(id)

    fun runStats(id: String): StateFlow<RunStats> = run(id).stats.asStateFlow()

    fun watchRunStats(id: String): StateFlow<RunStats> = runStats(id)

    /** Starts configuration [id]; a group starts each configuration its args name (ids or names). */
    suspend fun startConfiguration(id: String): List<RunResponse> {
        val (folder, saved) = configuration(id)
        if (saved.definition.launch.mode != "group") return listOf(start(folder, saved.id, saved.definition, emptyMap()))
        val members = listConfigurations(folder)
        return saved.definition.launch.args.flatMap { name ->
            val member = members.firstOrNull { it.id == name || it.definition.name == name } ?: throw RunException(404, "The group ${saved.definition.name} names $name, which is not saved.")
            if (member.id == saved.id) emptyList() else startConfiguration(member.id)
        }
    }

    suspend fun startRuns(ids: List<String>): List<RunResponse> = ids.flatMap { startConfiguration(it) }

    /** Starts configuration [configId] with [env] added, e.g. a sampler's. */
    suspend fun launchRun(configId: String, env: Map<String, String>): RunResponse {
        val (folder, saved) = configuration(configId)
        return start(folder, saved.id, saved.definition, env)
    }

    /** Runs [definition] from the panel under [key], in place of the key's earlier run. */
    suspend fun saveUnsavedRun(folder: Path, key: String, definition: RunConfigurationRequest): RunResponse {
        runs.values.filter { it.configurationId == key && it.isActive() }.forEach { stopRun(it.id) }
        return start(folder, key, definition, emptyMap())
    }

    suspend fun stopConfiguration(id: String): List<RunResponse> =
        runs.values.filter { it.configurationId == id && it.isActive() }.map { stopRun(it.id) }

    /** Stops the run's process and its children: TERM, then KILL after 5 seconds. */
    suspend fun stopRun(id: String): RunResponse {
        val run = run(id)
        run.lock.withLock {
            run.stopping = true
            terminate(run)
        }
        return run.response()
    }

    /** Stops the run's processes (when running) and starts its configuration again under the same id and log. */
    suspend fun restartRun(id: String): RunResponse {
        val run = run(id)
        run.lock.withLock {
            run.generation++
            run.state = "restarting"
            publish(run)
            terminate(run)
            launch(run)
        }
        return run.response()
    }

    /** The files the run's command names, or the sources of a folder it names: the log lines' likely origin. */
    suspend fun runHints(id: String): RunHints? {
        val run = runs[id] ?: return null
        val dir = run.root.resolve(run.definition.cwd).normalize()
        return runInterruptible(Dispatchers.IO) {
            val named = commandOf(run.definition.launch).mapNotNull { runCatching { dir.resolve(it).normalize() }.getOrNull() }.filter { it.startsWith(run.root) && it.exists() }
            val files = named.flatMap { path ->
                if (path.isDirectory()) path.listDirectoryEntries().filter { it.isRegularFile() && it.fileName.toString().substringAfterLast('.') in sourceExtensions } else listOf(path)
            }
            RunHints(files.map { run.root.relativize(it).toString().replace('\\', '/') })
        }
    }

    private fun run(id: String): Run = runs[id] ?: throw RunException(404, "There is no run $id.")

    private suspend fun start(folder: Path, configurationId: String, definition: RunConfigurationRequest, env: Map<String, String>): RunResponse {
        val run = Run(UUID.randomUUID().toString(), configurationId, folder, definition, env)
        runs[run.id] = run
        run.lock.withLock { launch(run) }
        return run.response()
    }

    /** Starts the run's process; a program that can't start leaves the run `launch_failed` with the reason in its output. */
    private suspend fun launch(run: Run) {
        val definition = run.definition
        val command = commandOf(definition.launch)
        if (command.isEmpty()) throw RunException(400, "Say which program ${definition.name} runs.")
        val generation = run.generation
        run.stopping = false
        run.endedAt = null
        run.startedAt = System.currentTimeMillis()
        run.log.reopen()
        val process = try {
            runInterruptible(Dispatchers.IO) {
                ProcessBuilder(command).directory(run.root.resolve(definition.cwd).normalize().toFile()).redirectErrorStream(true)
                    .apply { environment().putAll(definition.env + run.env) }.start()
            }
        } catch (e: IOException) {
            run.log.append("${command.first()} could not start: ${e.message}\n".toByteArray())
            end(run, "launch_failed")
            return
        }
        run.process = process
        run.state = "running"
        run.stats.value = RunStats(sample(process, run.ticks))
        publish(run)
        // Output until the pipe closes, then the exit code.
        run.watcher = scope.launch {
            runInterruptible {
                process.inputStream.use { input ->
                    val buffer = ByteArray(8_192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        run.log.append(buffer.copyOf(n))
                    }
                }
                process.waitFor()
            }
            // A restart moved on to a new generation: it sets the state itself.
            if (run.generation == generation) end(run, if (run.stopping) "stopped" else if (process.exitValue() == 0) "exited" else "failed")
        }
        scope.launch {
            while (isActive && process.isAlive && run.generation == generation) {
                delay(1_000)
                if (process.isAlive && run.generation == generation) run.stats.value = RunStats(runInterruptible { sample(process, run.ticks) })
            }
        }
    }

    private fun end(run: Run, state: String) {
        run.state = state
        run.endedAt = System.currentTimeMillis()
        run.stats.value = RunStats(ended = true, end = run.endedAt)
        run.log.close()
        publish(run)
    }

    private suspend fun terminate(run: Run) {
        val process = run.process ?: return
        runInterruptible(Dispatchers.IO) {
            // The children are listed first: once the parent is gone they are no longer its descendants.
            val children = process.descendants().toList()
            process.destroy()
            children.forEach { it.destroy() }
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                process.waitFor()
            }
            children.filter { it.isAlive }.forEach { it.destroyForcibly() }
        }
        run.watcher?.join()
    }

    private fun publish(run: Run) {
        runsState.value = runs.values.sortedBy { it.firstStart }.map { it.response() }
    }

    /** The run's process and its descendants, from /proc: CPU since the last sample and resident memory. */
    private fun sample(process: Process, ticks: MutableMap<Long, Pair<Long, Long>>): List<RunProcessStats> =
        (listOf(process.toHandle()) + process.descendants().toList()).mapNotNull { handle ->
            val stat = runCatching { Files.readString(Path.of("/proc/${handle.pid()}/stat")) }.getOrNull() ?: return@mapNotNull null
            // The name is in parentheses and may hold spaces; the fields after it are space-separated.
            val name = stat.substringAfter('(').substringBeforeLast(')')
            val fields = stat.substringAfterLast(") ").split(' ')
            val used = fields[11].toLong() + fields[12].toLong()
            val now = System.nanoTime()
            val before = ticks.put(handle.pid(), used to now)
            val cpu = before?.let { (usedBefore, at) -> (used - usedBefore) * 1e9 / CLOCK_TICKS / (now - at).coerceAtLeast(1) * 100 } ?: 0.0
            val startedAt = handle.info().startInstant().map { it.toEpochMilli() }.orElse(0L)
            RunProcessStats(handle.pid(), startedAt, name, cpu, fields[21].toLong() * PAGE_SIZE)
        }

    private inner class Run(
        val id: String,
        val configurationId: String,
        val root: Path,
        val definition: RunConfigurationRequest,
        val env: Map<String, String>,
    ) {
        val firstStart = System.nanoTime()
        val lock = Mutex()
        val log = OutputLog()
        val stats = MutableStateFlow(RunStats())
        // CPU ticks and when they were read, per pid, for the next sample's share.
        val ticks = ConcurrentHashMap<Long, Pair<Long, Long>>()
        @Volatile var generation = 0
        @Volatile var process: Process? = null
        @Volatile var watcher: Job? = null
        @Volatile var state = "starting"
        @Volatile var startedAt = 0L
        @Volatile var endedAt: Long? = null
        @Volatile var stopping = false

        fun isActive() = state == "running" || state == "starting" || state == "restarting"

        fun response() = RunResponse(
            id, configurationId, definition.name, root.toString(), state, startedAt, endedAt,
            process?.pid()?.takeIf { isActive() }, definition.appUrl,
        )
    }

    /** The run's output, [RunOutputResponse] pages from byte 0 as it comes; ends with the run. */
    fun outputEvents(id: String): Flow<RunOutputResponse> = flow {
        val log = run(id).log
        var cursor = 0L
        while (true) {
            val page = log.read(cursor, 65_536)
            cursor = page.next
            if (page.events.isNotEmpty()) {
                emit(page)
                continue
            }
            val (size, closed) = log.changes.first { (size, closed) -> size > cursor || closed }
            if (closed && size <= cursor) break
        }
    }

    /** The page of the run's output from byte [after], at most [limit] bytes. */
    fun readOutput(id: String, after: Long, limit: Int): RunOutputResponse = run(id).log.read(after, limit)

    companion object {
        private const val CLOCK_TICKS = 100
        private const val PAGE_SIZE = 4_096L
        private val sourceExtensions = setOf("py", "go", "js", "mjs", "ts", "java", "kt", "rb", "rs", "c", "cc", "cpp", "php")

        /** The program and its arguments: mode `shell` runs [RunLaunch.command] through `sh -c`. */
        fun commandOf(launch: RunLaunch): List<String> =
            if (launch.mode == "shell") listOf("sh", "-c", (listOfNotNull(launch.command) + launch.args).joinToString(" "))
            else listOfNotNull(launch.executable, launch.command) + launch.args
    }
}
