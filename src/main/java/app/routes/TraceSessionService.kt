package app.routes

import com.altatix.cli.controller.app.ProcessListing
import com.altatix.client.Json
import com.altatix.client.response.TraceFunction
import com.altatix.client.response.TraceLaunch
import com.altatix.client.response.TraceSessionResponse
import com.altatix.client.response.TracerProcess
import com.altatix.client.response.TracerProcessesResponse
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/** One frame of a sampled stack: a function, and for Python its file and current line. */
data class TraceFrame(val name: String, val file: String?, val line: Int?)

data class SampledThread(val thread: String, val frames: List<TraceFrame>)

/** One tick of a session's sampler: every thread's stack, innermost frame first. */
data class TraceSample(val sessionId: String, val at: Long, val threads: List<SampledThread>)

/**
 * The sampling tracer: lists this machine's processes from /proc and samples them in sessions.
 *
 * A process attached from outside is sampled from /proc (each thread's state, the kernel function
 * it waits in, the mapped file its program counter is in): nothing has to be loaded into it. A
 * Python process launched with the "python-sampler" adapter's environment samples itself
 * (sitecustomize.py, sys._current_frames) and reports real Python frames to a file the session
 * reads. Samples also go out on [sampleEvents], which recordings store.
 */
class TraceSessionService(
    private val workDir: Path,
    private val projectRoot: () -> Path? = { null },
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sessions = ConcurrentHashMap<String, Session>()
    private val events = MutableSharedFlow<TraceSample>(extraBufferCapacity = 256)

    /** Every session's samples as they are taken. */
    val sampleEvents: SharedFlow<TraceSample> get() = events

    private class Session(
        val id: String,
        val adapter: String,
        val intervalMs: Long,
        val launch: TraceLaunch?,
        @Volatile var pid: Long?,
        @Volatile var startedAt: Long?,
        @Volatile var note: String?,
    ) {
        @Volatile var state = if (pid == null) "waiting" else "running"
        @Volatile var reason: String? = null
        var samples = 0
        /** Distinct stacks and how often each was seen: enough to give self and total per function. */
        val stacks = HashMap<List<TraceFrame>, Int>()
        var job: Job? = null
    }

    suspend fun listProcesses(): TracerProcessesResponse = runInterruptible(Dispatchers.IO) {
        TracerProcessesResponse(
            ProcessHandle.allProcesses().filter { it.isAlive }.toList().mapNotNull { handle ->
                val info = handle.info()
                // Kernel threads have no command: nothing there to sample.
                val command = info.command().getOrNull() ?: return@mapNotNull null
                val name = Path.of(command).name
                TracerProcess(
                    pid = handle.pid(),
                    parentPid = handle.parent().getOrNull()?.pid(),
                    startedAt = info.startInstant().getOrNull()?.toEpochMilli(),
                    name = name,
                    command = (listOf(command) + info.arguments().getOrNull().orEmpty()).joinToString(" ").take(400),
                    kind = kindOf(name),
                    cpuMillis = info.totalCpuDuration().getOrNull()?.toMillis(),
                )
            }.sortedBy { it.pid },
        )
    }

    /** Attaches the /proc sampler to [pid]; [startedAt] must match its start (within a second unless [exact]). */
    suspend fun attach(pid: Long, startedAt: Long?, intervalMs: Long?, exact: Boolean): TraceSessionResponse {
        val handle = ProcessHandle.of(pid).getOrNull()?.takeIf { it.isAlive }
            ?: throw TracerException(404, "No process $pid is running.")
        val started = handle.info().startInstant().getOrNull()?.toEpochMilli()
        if (startedAt != null && (started == null || if (exact) started != startedAt else Math.abs(started - startedAt) > 1_000)) {
            throw TracerException(409, "Process $pid is another process than the one asked for: it started at $started.")
        }
        val name = handle.info().command().getOrNull()?.let { Path.of(it).name }.orEmpty()
        val note = when (kindOf(name)) {
            "python" -> "Attached from outside, so these are the kernel's view of each thread; launch the program with the python-sampler adapter for Python frames."
            else -> "Sampled from /proc: each thread's kernel wait function, or the mapped file it runs in."
        }
        val session = Session(newId(), "proc", interval(intervalMs), null, pid, started, note)
        sessions[session.id] = session
        session.job = scope.launch { sampleProc(session) }
        return session.response("all")
    }

    /**
     * Prepares a session for a process started later: for "python-sampler", the environment that
     * makes Python load the sampler and write to this session's file.
     */
    suspend fun launch(adapter: String, intervalMs: Long?): TraceSessionResponse {
        if (adapter != "python-sampler") throw TracerException(400, "Unknown tracer adapter \"$adapter\"; launch knows python-sampler.")
        val id = newId()
        val interval = interval(intervalMs)
        val out = runInterruptible(Dispatchers.IO) {
            val dir = Files.createDirectories(workDir.resolve("sampler"))
            // The sampler script is the same for every session: written once, beside the sessions' files.
            val script = dir.resolve("sitecustomize.py")
            if (!script.exists()) {
                Files.write(script, javaClass.getResourceAsStream("/tracer/sitecustomize.py")!!.use { it.readBytes() })
            }
            dir.resolve("$id.jsonl").also { Files.deleteIfExists(it) }
        }
        val env = mapOf(
            "PYTHONPATH" to out.parent.toString(),
            "WTFCODE_SAMPLER_OUT" to out.toString(),
            "WTFCODE_SAMPLER_INTERVAL_MS" to interval.toString(),
        )
        val session = Session(id, adapter, interval, TraceLaunch(env), null, null, "Start the Python program with this session's environment.")
        sessions[id] = session
        session.job = scope.launch { tailPythonSampler(session, out) }
        return session.response("all")
    }

    /** Starts a session on [target], a pid: the /proc sampler is the only one that attaches from outside. */
    suspend fun start(adapter: String, target: String, intervalMs: Long?, exact: Boolean): TraceSessionResponse {
        if (adapter == "python-sampler") return launch(adapter, intervalMs)
        val pid = target.trim().toLongOrNull() ?: throw TracerException(400, "The target must be a process id.")
        return attach(pid, null, intervalMs, exact)
    }

    fun listSessions(): List<TraceSessionResponse> = sessions.values.sortedBy { it.id }.map { it.response("all") }

    /** The session with its functions: "project" keeps the frames in the open folder's files (and those without a file). */
    fun session(id: String, scope: String): TraceSessionResponse = find(id).response(scope)

    /** Stops sampling; a session whose process already ended keeps its state. */
    suspend fun detach(id: String): TraceSessionResponse {
        val session = find(id)
        session.job?.cancel()
        // The Python sampler stops once its file is gone.
        session.launch?.env?.get("WTFCODE_SAMPLER_OUT")?.let { out -> runInterruptible(Dispatchers.IO) { Files.deleteIfExists(Path.of(out)) } }
        if (session.state == "waiting" || session.state == "running") {
            session.state = "detached"
            session.reason = "Detached."
        }
        return session.response("all")
    }

    /** Forgets the samples so far; sampling goes on. */
    suspend fun reset(id: String): TraceSessionResponse {
        val session = find(id)
        synchronized(session.stacks) {
            session.stacks.clear()
            session.samples = 0
        }
        return session.response("all")
    }

    suspend fun discardSession(id: String) {
        detach(id)
        sessions.remove(id)
    }

    // The names the runner's profile routes call these by.
    suspend fun startProfile(pid: Long, startedAt: Long): TraceSessionResponse = attach(pid, startedAt, null, false)

    suspend fun startSession(adapter: String): TraceSessionResponse = launch(adapter, null)

    fun fetchSession(id: String, scope: String): TraceSessionResponse = session(id, scope)

    suspend fun stopSession(id: String): TraceSessionResponse = detach(id)

    private fun find(id: String) = sessions[id] ?: throw TracerException(404, "No tracer session \"$id\".")

    private suspend fun record(session: Session, at: Long, threads: List<SampledThread>) {
        synchronized(session.stacks) {
            session.samples++
            for (thread in threads) if (thread.frames.isNotEmpty()) session.stacks.merge(thread.frames, 1, Int::plus)
        }
        events.emit(TraceSample(session.id, at, threads))
    }

    private fun ended(session: Session, reason: String) {
        if (session.state == "detached") return
        session.state = "ended"
        session.reason = reason
    }

    /** Samples [session]'s process from /proc every interval until it exits or the session is detached. */
    private suspend fun sampleProc(session: Session) {
        val pid = session.pid ?: return
        val proc = Path.of("/proc/$pid")
        while (currentCoroutineActive()) {
            val threads = runInterruptible(Dispatchers.IO) { readProcThreads(proc) }
            if (threads == null || ProcessHandle.of(pid).getOrNull()?.isAlive != true) {
                ended(session, "Process $pid exited.")
                return
            }
            record(session, System.currentTimeMillis(), threads)
            delay(session.intervalMs)
        }
    }

    /** Each thread's stack as /proc shows it: the kernel function it waits in, then the mapped file of its user-space pc. */
    private fun readProcThreads(proc: Path): List<SampledThread>? = try {
        val maps = readMaps(proc)
        proc.resolve("task").listDirectoryEntries().map { task ->
            val stat = task.resolve("stat").readText()
            val comm = stat.substringAfter('(').substringBeforeLast(')')
            val state = stat.substringAfterLast(") ").take(1)
            val frames = if (state == "R") {
                listOf(TraceFrame("(running)", null, null))
            } else {
                val wchan = runCatching { task.resolve("wchan").readText().trim() }.getOrDefault("")
                // "nr args… sp pc" while in a system call; the pc says which mapped file made it.
                val pc = runCatching { task.resolve("syscall").readText().trim().split(' ') }.getOrNull()
                    ?.takeIf { it.size >= 3 }?.last()?.removePrefix("0x")?.toULongOrNull(16)
                listOfNotNull(
                    wchan.takeIf { it.isNotEmpty() && it != "0" }?.let { TraceFrame("[kernel] $it", null, null) },
                    pc?.let { address -> maps.firstOrNull { address in it.first }?.let { TraceFrame(it.second, null, null) } },
                ).ifEmpty { listOf(TraceFrame("(state $state)", null, null)) }
            }
            SampledThread(comm, frames)
        }
    } catch (e: java.io.IOException) {
        null
    }

    private fun readMaps(proc: Path): List<Pair<ULongRange, String>> = runCatching {
        proc.resolve("maps").readText().lineSequence().mapNotNull { line ->
            val parts = line.trim().split(Regex("\\s+"))
            val file = parts.getOrNull(5)?.takeIf { it.startsWith("/") } ?: return@mapNotNull null
            val (from, to) = parts[0].split('-').map { it.toULong(16) }
            (from until to) to Path.of(file).name
        }.toList()
    }.getOrDefault(emptyList())

    /** Reads the lines the Python sampler appends; the first one names the process. */
    private suspend fun tailPythonSampler(session: Session, out: Path) {
        var offset = 0L
        var partial = ""
        while (currentCoroutineActive()) {
            val text = runInterruptible(Dispatchers.IO) {
                if (!out.exists()) return@runInterruptible ""
                RandomAccessFile(out.toFile(), "r").use { file ->
                    val bytes = ByteArray((file.length() - offset).toInt().coerceAtLeast(0))
                    file.seek(offset)
                    file.readFully(bytes)
                    offset += bytes.size
                    String(bytes)
                }
            }
            val lines = (partial + text).split('\n')
            partial = lines.last()
            for (line in lines.dropLast(1)) {
                val node = runCatching { Json.mapper.readTree(line) }.getOrNull() ?: continue
                if (session.pid == null) {
                    val pid = node["pid"].asLong()
                    session.pid = pid
                    session.startedAt = ProcessHandle.of(pid).getOrNull()?.info()?.startInstant()?.getOrNull()?.toEpochMilli()
                    session.state = "running"
                    session.note = "Python frames from the sampler inside process $pid."
                }
                val threads = node["threads"].let { all -> (0 until all.size()).map { all[it] } }.map { thread ->
                    SampledThread(
                        thread["thread"].asString(),
                        thread["frames"].let { all -> (0 until all.size()).map { all[it] } }.map { TraceFrame(it[0].asString(), it[1].asString(), it[2].asInt()) },
                    )
                }
                record(session, node["at"].asLong(), threads)
            }
            val pid = session.pid
            if (pid != null && text.isEmpty() && ProcessHandle.of(pid).getOrNull()?.isAlive != true) {
                ended(session, "Process $pid exited.")
                return
            }
            delay(session.intervalMs.coerceAtLeast(100))
        }
    }

    private fun Session.response(scope: String): TraceSessionResponse {
        val root = projectRoot().takeIf { scope == "project" }?.toAbsolutePath()?.normalize()?.toString()
        val self = HashMap<Pair<String, String?>, Int>()
        val total = HashMap<Pair<String, String?>, Int>()
        val (count, stacks) = synchronized(stacks) { samples to stacks.toMap() }
        for ((stack, n) in stacks) {
            val kept = stack.filter { root == null || it.file == null || it.file.startsWith(root) }
            kept.firstOrNull()?.let { self.merge(it.name to it.file, n, Int::plus) }
            kept.map { it.name to it.file }.distinct().forEach { total.merge(it, n, Int::plus) }
        }
        val functions = total.entries
            .sortedWith(compareByDescending<Map.Entry<Pair<String, String?>, Int>> { self[it.key] ?: 0 }.thenByDescending { it.value })
            .take(50)
            .map { (key, n) -> TraceFunction(key.first, key.second, self[key] ?: 0, n) }
        return TraceSessionResponse(id, adapter, state, pid, startedAt, intervalMs, count, note, reason, functions, launch)
    }

    private suspend fun currentCoroutineActive() = kotlin.coroutines.coroutineContext.isActive

    private fun interval(ms: Long?) = (ms ?: 20L).coerceIn(5L, 10_000L)

    private fun newId() = UUID.randomUUID().toString().take(8)

    companion object {
        /** What a process runs, from its command's name. */
        fun kindOf(name: String): String = when {
            name.startsWith("python") -> "python"
            name == "java" -> "java"
            name == "node" -> "node"
            else -> "native"
        }
    }
}

/**
 * Runs [body] every [intervalMs] while someone watches [updates], and on [refresh]; the last
 * listing is shared by every watcher.
 */
class ProcessListingPoller(
    private val scope: CoroutineScope,
    private val intervalMs: Long,
    private val body: suspend () -> ProcessListing,
) {
    private val latest = MutableStateFlow<ProcessListing?>(null)

    init {
        scope.launch {
            while (true) {
                if (latest.subscriptionCount.value > 0) refresh()
                delay(intervalMs)
            }
        }
    }

    suspend fun refresh(): ProcessListing = body().also { latest.value = it }

    fun updates(): Flow<ProcessListing> = latest.onStart { if (latest.value == null) refresh() }.filterNotNull()
}
