/*
 * Debugs programs of the open folder through DAP adapter processes: debugpy's adapter over stdin
 * and stdout for .py files, and delve over a local socket for Go files or folders. Each started
 * program is a Run in live until end removes it. DapClient passes adapter events to onEvent. A
 * "stopped" event fetches the stack, stores the pause for its thread, adds it to the run's
 * recording and bumps stops, which awaitStop waits on so that step and pause calls answer after
 * the program halts. Breakpoints are kept per normalized path and resent as a whole file to every
 * live run on each change. Every change republishes the state flows, and ended runs go into a
 * history capped at 50 entries.
 */
package app.routes

import com.altatix.client.response.DebugEvaluateResponse
import com.altatix.client.response.DebugHistoryEntry
import com.altatix.client.response.DebugProcess
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugScope
import com.altatix.client.response.DebugTableResponse
import com.altatix.client.response.DebugTableRow
import com.altatix.client.response.DebugVariable
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.debugger.DapClient
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.JsonNode
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** A debug run; [runtime] joins its runtimes with '+', e.g. "node+go". [state]: running, paused or ended. */
data class DebugSession(
    val runId: String,
    val runtime: String,
    val program: String = "",
    val state: String = "running",
    val exitCode: Int? = null,
)

/** One stack frame; [id] is what the frame routes take. */
data class PausedFrame(val function: String, val file: String?, val source: String?, val line: Int, val id: String = "")

/** A stopped thread of a run, its frames innermost first; [pauseId] is what the step routes take. */
data class DebugPausedState(
    val runId: String,
    val threadId: Long,
    val reason: String,
    val frames: List<PausedFrame>,
    val pauseId: String = "$runId.$threadId",
)

/**
 * A breakpoint as asked ([line]) and as the adapter placed it ([actualLine]: a line without code
 * moves to one with code; debugpy takes the code line before it). [hold] false lets the program run past it, logging instead;
 * [mode] says what [condition] is: "condition", "hitCount" or "log".
 */
data class DebugBreakpoint(
    val file: String,
    val line: Int,
    val enabled: Boolean = true,
    val hold: Boolean = true,
    val mode: String? = null,
    val condition: String? = null,
    val verified: Boolean = false,
    val actualLine: Int? = null,
)

/**
 * The debugger: programs of the open folder run under real debug adapters speaking DAP (debugpy
 * for Python, delve for Go), with the breakpoints, exception stops, pauses, history and recordings
 * kept here for every run. Ids handed out are "<runId>.<adapter number>", so each names its run.
 */
class DebugRegistry(private val root: () -> Path? = { null }) {
    // SupervisorJob keeps a failing child, such as an output pump, from cancelling the other
    // coroutines; closeAll cancels the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Run ids are "d1", "d2", and so on, unique for this registry's life and free of dots, which
    // locate relies on.
    private val ids = AtomicInteger()
    private val live = ConcurrentHashMap<String, Run>()
    private val sessionsFlow = MutableStateFlow(emptyList<DebugSession>())
    private val pausedFlow = MutableStateFlow(emptyList<DebugPausedState>())
    // Not thread-safe by itself, so every access takes synchronized(files). The keys are the
    // normalized paths from resolve, and each value is sorted by line.
    private val files = LinkedHashMap<String, List<DebugBreakpoint>>()
    // A flattened copy of files, rewritten only while the files lock is held.
    private val breakpoints = MutableStateFlow(emptyList<DebugBreakpoint>())
    // Recordings are keyed by run id and outlive their run, because end does not remove them.
    private val recordings = ConcurrentHashMap<String, Recording>()
    private val recordingsState = MutableStateFlow(emptyList<DebugRecordingResponse>())
    // Newest first, guarded by synchronized(history), and capped at 50 entries in end.
    private val history = ArrayDeque<DebugHistoryEntry>()

    // While muted, pushFile sends empty lists and files stays untouched, so unmuting restores
    // every breakpoint.
    @Volatile private var muted = false
    @Volatile private var exceptionBreaks = ExceptionBreaks()

    val sessions: StateFlow<List<DebugSession>> = sessionsFlow
    val pausedSessions: StateFlow<List<DebugPausedState>> = pausedFlow

    fun sessionsState(): StateFlow<List<DebugSession>> = sessions
    fun pausedState(): StateFlow<List<DebugPausedState>> = pausedSessions
    fun breakpointsFlow(): StateFlow<List<DebugBreakpoint>> = breakpoints
    fun recordingsFlow(): StateFlow<List<DebugRecordingResponse>> = recordingsState

    /** One program under one adapter. */
    private inner class Run(val id: String, val runtime: String, val program: Path, val adapter: Process) {
        /**
         * Set in startAdapter right after the Run is built, before any request is made.
         */
        lateinit var dap: DapClient
        /**
         * The initialize answer; until it arrives supports() is false for every capability.
         */
        var capabilities: JsonNode? = null
        /**
         * Completed by the adapter's "initialized" event; startConfiguration waits up to 30 s for
         * it.
         */
        val initialized = CompletableDeferred<Unit>()
        /**
         * Keyed by thread id; an empty map means the run is running.
         */
        val paused = ConcurrentHashMap<Long, DebugPausedState>()
        /** Bumped on every stop and at the end, for the calls that wait for the program to stop again. */
        val stops = MutableStateFlow(0)
        /** The adapter's breakpoint ids, to place its later "breakpoint" events. */
        val dapIds = ConcurrentHashMap<Int, Pair<String, Int>>()
        /**
         * Frame number to instruction address, filled from each stackTrace; disassembly needs it.
         */
        val instructionPointers = ConcurrentHashMap<Int, String>()
        /**
         * Guarded by synchronized(output) in keep and end.
         */
        val output = StringBuilder()
        val startedAt = System.currentTimeMillis()
        /**
         * Set once, under synchronized(run) in end.
         */
        @Volatile var ended = false
        @Volatile var exitCode: Int? = null

        /**
         * ended outranks paused, and any paused thread makes the whole run "paused".
         */
        fun info() = DebugSession(id, runtime, program.toString(), if (ended) "ended" else if (paused.isEmpty()) "running" else "paused", exitCode)

        /**
         * path gives a missing node for an absent key, and asBoolean(false) turns that into false;
         * null capabilities give null, which is not true either.
         */
        fun supports(capability: String) = capabilities?.path(capability)?.asBoolean(false) == true
    }

    private class Recording(val id: String, val program: String) {
        /**
         * Each stop with the locals of its top frame, guarded by synchronized(recording).
         */
        val pauses = mutableListOf<Pair<DebugPausedState, List<DebugVariable>>>()
        /**
         * Index of the pause shown; step keeps it inside the list.
         */
        var position = 0

        /**
         * getOrNull lets an empty recording answer with a null pause and no variables.
         */
        fun response() = DebugRecordingResponse(
            id, program, position, pauses.size, pauses.getOrNull(position)?.first, pauses.getOrNull(position)?.second.orEmpty()
        )
    }

    /** Starts [id], a program of the open folder (a `.py` file, or a Go file or package folder), under its debugger. */
    suspend fun startConfiguration(id: String): DebugSession {
        val folder = root() ?: throw DebuggerException(409, "Open a folder first.")
        val program = folder.resolve(id).normalize()
        // After normalize, startsWith keeps the program inside the open folder, so an id like
        // "../x" is refused with 404.
        if (!program.startsWith(folder) || !Files.exists(program)) throw DebuggerException(404, "No program '$id' in the open folder.")
        val runtime = when {
            program.toString().endsWith(".py") -> "python"
            // Any folder counts as a Go package.
            program.toString().endsWith(".go") || Files.isDirectory(program) -> "go"
            else -> throw DebuggerException(400, "Only Python and Go programs are debugged here.")
        }
        val runId = "d${ids.incrementAndGet()}"
        // Starting the adapter blocks, since delve's first line is read here, so it runs
        // interruptibly on the IO dispatcher.
        val run = runInterruptible(Dispatchers.IO) { startAdapter(runId, runtime, program, folder) }
        // The run is registered and published before initialize, so it shows as running while it
        // starts.
        live[run.id] = run
        publishSessions()
        // However the adapter exits, end runs on the scope; end does nothing the second time.
        run.adapter.onExit().thenRun { scope.launch { end(run) } }
        try {
            // Lines and columns start at 1 in every request and answer; the answer is kept as the
            // run's capabilities.
            run.capabilities = run.dap.request(
                "initialize",
                mapOf("clientID" to "wtfcode", "adapterID" to runtime, "linesStartAt1" to true, "columnsStartAt1" to true, "pathFormat" to "path", "supportsVariableType" to true),
            )
            // send returns the pending answer without waiting, because the launch answer is
            // awaited only after configurationDone at the end of this block.
            val launched = run.dap.send("launch", launchArguments(runId, runtime, program, folder))
            withTimeout(30_000) { run.initialized.await() }
            // The known paths are copied under the lock and sent outside it, because pushFile
            // suspends.
            synchronized(files) { files.keys.toList() }.forEach { pushFile(run, it) }
            // Breakpoints and exception filters go between the initialized event and
            // configurationDone, the configuration window DAP defines.
            pushExceptionBreaks(run)
            run.dap.request("configurationDone")
            withTimeout(30_000) { launched.await() }
        } catch (e: Exception) {
            // Any failure, timeouts included, ends the run, so the adapter is killed and the run
            // goes into the history. Errors other than DebuggerException become a 502.
            end(run)
            throw e as? DebuggerException ?: DebuggerException(502, "The $runtime debugger did not start: ${ErrorFormatter.format(e)}")
        }
        return run.info()
    }

    private fun startAdapter(runId: String, runtime: String, program: Path, folder: Path): Run {
        if (runtime == "python") {
            // debugpy's adapter speaks DAP on its stdin and stdout.
            val process = ProcessBuilder(python, "-m", "debugpy.adapter").directory(folder.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // `it` is the new Run, so every event from this client reaches onEvent with its own
            // run.
            return Run(runId, runtime, program, process).also { it.dap = DapClient(process.inputStream, process.outputStream, scope) { e, b -> onEvent(it, e, b) } }
        }
        // delve serves DAP on a port it prints: "DAP server listening at: 127.0.0.1:41234".
        val process = try {
            // Port 0 lets the system pick a free port; merging stderr into stdout makes the listen
            // line the first line read.
            ProcessBuilder("dlv", "dap", "--listen=127.0.0.1:0").directory(folder.toFile()).redirectErrorStream(true).start()
        } catch (e: java.io.IOException) {
            // start throws IOException when dlv cannot be launched at all.
            throw DebuggerException(503, "delve is not installed (Debian: delve).")
        }
        val reader = process.inputStream.bufferedReader()
        // Blocks until delve prints its first line; null means its output closed first.
        val line = reader.readLine() ?: throw DebuggerException(502, "delve ended before listening.")
        val socket = Socket("127.0.0.1", line.substringAfterLast(':').trim().toInt())
        return Run(runId, runtime, program, process).also { run ->
            run.dap = DapClient(socket.getInputStream(), socket.getOutputStream(), scope) { e, b -> onEvent(run, e, b) }
            // The program writes to delve's stdout: read on as it comes, so a full pipe never stops it.
            scope.launch { runCatching { reader.forEachLine { keep(run, "$it\n") } } }
        }
    }

    private fun launchArguments(runId: String, runtime: String, program: Path, folder: Path): Map<String, Any> =
        if (runtime == "python") {
            mapOf(
                "type" to "python", "request" to "launch", "program" to program.toString(), "cwd" to folder.toString(),
                "python" to listOf(python), "console" to "internalConsole", "justMyCode" to true, "redirectOutput" to true,
            )
        } else {
            // delve builds the program into the temp folder, not the user's; the end of the run deletes it.
            val output = goBinary(runId)
            // mode "debug" makes delve build the program into output before running it.
            mapOf("request" to "launch", "mode" to "debug", "program" to program.toString(), "cwd" to folder.toString(), "output" to output.toString())
        }

    // The server's pid and the run id keep binaries of other servers and other runs apart; end
    // deletes this same path.
    private fun goBinary(runId: String): Path = Path.of(System.getProperty("java.io.tmpdir"), "wtfcode-debug-${ProcessHandle.current().pid()}-$runId")

    /** The Python that has debugpy: the one on the PATH, else Debian's. */
    private val python: String by lazy {
        // Probed on first use: the first candidate that imports debugpy with exit code 0 wins. A
        // failed lazy initializer leaves the value unset, so the next access probes again.
        listOf("python3", "/usr/bin/python3").firstOrNull { exe ->
            runCatching { ProcessBuilder(exe, "-c", "import debugpy").redirectErrorStream(true).start().waitFor() == 0 }.getOrDefault(false)
        } ?: throw DebuggerException(503, "debugpy is not installed (Debian: python3-debugpy).")
    }

    private suspend fun onEvent(run: Run, event: String, body: JsonNode) {
        when (event) {
            "initialized" -> run.initialized.complete(Unit)
            "output" -> if (body.path("category").asString("") != "telemetry") keep(run, body.path("output").asString(""))
            "stopped" -> {
                val threadId = body.path("threadId").asLong(0)
                // Up to 50 frames, innermost first; each frame number becomes a frame id, so frame
                // 1000 of run d3 is "d3.1000".
                val frames = run.dap.request("stackTrace", mapOf("threadId" to threadId, "levels" to 50)).path("stackFrames").toList().map { frame ->
                    val number = frame.path("id").asInt(0)
                    // Only frames that carry an instruction address can be disassembled later.
                    frame.path("instructionPointerReference").asString("").takeIf { it.isNotEmpty() }?.let { run.instructionPointers[number] = it }
                    val source = frame.path("source")
                    PausedFrame(
                        frame.path("name").asString(""), source.path("path").asString("").ifEmpty { null },
                        source.path("name").asString("").ifEmpty { null }, frame.path("line").asInt(0), "${run.id}.$number",
                    )
                }
                val state = DebugPausedState(run.id, threadId, body.path("reason").asString(""), frames)
                run.paused[threadId] = state
                // Recording happens before stops is bumped, so a caller woken by awaitStop finds
                // the recording already updated.
                record(run, state)
                publishPaused()
                // Bumped last, after paused and the flows are updated, so the info() a waiting
                // caller reads shows the new pause.
                run.stops.value++
            }
            "continued" -> {
                // A missing allThreadsContinued counts as true, which clears every paused thread.
                if (body.path("allThreadsContinued").asBoolean(true)) run.paused.clear() else run.paused.remove(body.path("threadId").asLong(0))
                publishPaused()
            }
            "breakpoint" -> {
                val placed = body.path("breakpoint")
                // Ids that pushFile never stored are ignored.
                val (file, line) = run.dapIds[placed.path("id").asInt(-1)] ?: return
                // Without a line in the event the asked line stays as actualLine.
                updateBreakpoint(file, line) { it.copy(verified = placed.path("verified").asBoolean(false), actualLine = placed.path("line").asInt(line)) }
            }
            "exited" -> run.exitCode = body.path("exitCode").asInt(0)
            "terminated" -> end(run)
        }
    }

    private fun keep(run: Run, text: String) = synchronized(run.output) {
        run.output.append(text)
        // Only the end of a long output is kept for the history.
        if (run.output.length > 64_000) run.output.delete(0, run.output.length - 64_000)
    }

    /** Keeps [state] with its top frame's first scope (the locals), so the run can be stepped through again later. */
    private suspend fun record(run: Run, state: DebugPausedState) {
        val top = state.frames.firstOrNull()?.id
        // Locals are the first scope of the top frame. A frame-less pause or a failed request
        // records an empty list, so the pause is still kept.
        val locals = top?.let { runCatching { variables(it).scopes.firstOrNull()?.variables.orEmpty() }.getOrDefault(emptyList()) }.orEmpty()
        // A run's recording is created on its first stop.
        val recording = recordings.getOrPut(run.id) { Recording(run.id, run.program.toString()) }
        synchronized(recording) {
            recording.pauses += state to locals
            // The position jumps to the newest pause.
            recording.position = recording.pauses.size - 1
        }
        publishRecordings()
    }

    private fun end(run: Run) {
        // Check and set under the run's lock, so onExit, the terminated event, detach and a failed
        // start tear the run down only once.
        synchronized(run) {
            if (run.ended) return
            run.ended = true
        }
        live.remove(run.id)
        run.paused.clear()
        // Descendants are collected while the adapter still lives, so the program and delve's
        // children are destroyed as well.
        run.adapter.descendants().forEach { it.destroy() }
        run.adapter.destroy()
        if (run.runtime == "go") runCatching { Files.deleteIfExists(goBinary(run.id)) }
        synchronized(history) {
            history.addFirst(
                DebugHistoryEntry(run.id, run.runtime, run.program.toString(), run.startedAt, System.currentTimeMillis(), run.exitCode, synchronized(run.output) { run.output.toString() })
            )
            if (history.size > 50) history.removeLast()
        }
        publishSessions()
        publishPaused()
        // Bumped so that every awaitStop waiting on this run returns at once.
        run.stops.value++
    }

    /** Ends every run: the server stops. */
    fun closeAll() {
        // A copy, because end removes runs from live while this loop runs.
        live.values.toList().forEach { end(it) }
        // Cancelled only after every run has ended, which also stops event readers and output
        // pumps.
        scope.cancel()
    }

    private fun publishSessions() {
        // Sessions are ordered by start time.
        sessionsFlow.value = live.values.sortedBy { it.startedAt }.map { it.info() }
    }

    private fun publishPaused() {
        // A run's state in info() depends on its paused map, so the sessions are republished too.
        pausedFlow.value = live.values.sortedBy { it.startedAt }.flatMap { it.paused.values }
        publishSessions()
    }

    private fun publishRecordings() {
        // Ids sort as strings, so "d10" comes before "d2".
        recordingsState.value = recordings.values.sortedBy { it.id }.map { synchronized(it) { it.response() } }
    }

    // Breakpoints: kept per file, sent to every run (and to each new run before it starts).

    fun listBreakpoints(): List<DebugBreakpoint> = breakpoints.value

    suspend fun setBreakpoints(file: String, lines: List<Int>): List<DebugBreakpoint> {
        val path = resolve(file)
        synchronized(files) {
            val kept = files[path].orEmpty().associateBy { it.line }
            // The file's whole set is replaced. Lines are deduplicated and sorted, and a line that
            // stays keeps its hold, mode, condition and placement; for example, [12, 10, 10] over
            // an existing 10 gives the old 10 and a new 12.
            files[path] = lines.distinct().sorted().map { kept[it] ?: DebugBreakpoint(path, it) }
        }
        pushEverywhere(path)
        // Read after the push, so verified and actualLine show the adapters' answers.
        return breakpoints.value.filter { it.file == path }
    }

    suspend fun holdBreakpoint(file: String, line: Int, hold: Boolean): DebugBreakpoint =
        changeBreakpoint(resolve(file), line) { it.copy(hold = hold) }

    suspend fun configureBreakpoint(file: String, line: Int, mode: String?, condition: String?, enabled: Boolean): DebugBreakpoint {
        if (mode != null && mode !in listOf("condition", "hitCount", "log")) throw DebuggerException(400, "Unknown breakpoint mode '$mode': use condition, hitCount or log.")
        // A blank condition is stored as null; a null mode is a plain stop.
        return changeBreakpoint(resolve(file), line) { it.copy(mode = mode, condition = condition?.ifBlank { null }, enabled = enabled) }
    }

    suspend fun setMuted(muted: Boolean): Boolean {
        this.muted = muted
        // Every file is resent, so the adapters drop or regain all breakpoints.
        synchronized(files) { files.keys.toList() }.forEach { pushEverywhere(it) }
        return muted
    }

    fun listExceptionBreaks(): ExceptionBreaks = exceptionBreaks

    suspend fun setExceptionBreaks(breaks: ExceptionBreaks): ExceptionBreaks {
        exceptionBreaks = breaks
        live.values.forEach { pushExceptionBreaks(it) }
        return breaks
    }

    private suspend fun changeBreakpoint(path: String, line: Int, change: (DebugBreakpoint) -> DebugBreakpoint): DebugBreakpoint {
        // A change never creates a breakpoint; it must already be set.
        if (breakpoints.value.none { it.file == path && it.line == line }) throw DebuggerException(404, "No breakpoint at $path:$line.")
        updateBreakpoint(path, line, change)
        pushEverywhere(path)
        return breakpoints.value.first { it.file == path && it.line == line }
    }

    private fun updateBreakpoint(path: String, line: Int, change: (DebugBreakpoint) -> DebugBreakpoint) {
        synchronized(files) {
            // Rebuilds the file's list with the one entry changed, and the flow under the same
            // lock.
            files[path] = files[path].orEmpty().map { if (it.line == line) change(it) else it }
            breakpoints.value = files.values.flatten()
        }
    }

    private suspend fun pushEverywhere(path: String) {
        synchronized(files) { breakpoints.value = files.values.flatten() }
        // Each live run gets the file's full list; a run whose adapter fails is skipped so it
        // cannot hold up the others.
        live.values.forEach { runCatching { pushFile(it, path) } }
    }

    /** Sends [path]'s breakpoints to [run] (none while muted), plus [extraLine] for run-to, and keeps where the adapter put them. */
    private suspend fun pushFile(run: Run, path: String, extraLine: Int? = null) {
        // Disabled breakpoints are not sent, so the adapter forgets them while they stay listed
        // here.
        val sent = if (muted) emptyList() else synchronized(files) { files[path].orEmpty() }.filter { it.enabled }
        val wire = sent.map { bp ->
            val spec = mutableMapOf<String, Any>("line" to bp.line)
            when (bp.mode) {
                "condition" -> bp.condition?.let { spec["condition"] = it }
                "hitCount" -> bp.condition?.let { spec["hitCondition"] = it }
                "log" -> bp.condition?.let { spec["logMessage"] = it }
            }
            // A logMessage turns the breakpoint into a DAP logpoint, which logs instead of
            // stopping. A non-holding one without its own message logs, for example, "Reached
            // app.py:12".
            if (!bp.hold && "logMessage" !in spec) spec["logMessage"] = "Reached ${Path.of(path).fileName}:${bp.line}"
            spec
        } + listOfNotNull(extraLine?.let { mapOf("line" to it) })
        // DAP setBreakpoints replaces all breakpoints of the source, which is why the whole list
        // is sent every time.
        val placed = run.dap.request("setBreakpoints", mapOf("source" to mapOf("path" to path), "breakpoints" to wire)).path("breakpoints").toList()
        // Answers pair with the asked breakpoints by position.
        sent.zip(placed).forEach { (bp, answer) ->
            answer.path("id").asInt(-1).takeIf { it >= 0 }?.let { run.dapIds[it] = path to bp.line }
            updateBreakpoint(path, bp.line) { it.copy(verified = answer.path("verified").asBoolean(false), actualLine = answer.path("line").asInt(bp.line)) }
        }
    }

    private suspend fun pushExceptionBreaks(run: Run) {
        // Only the filters this adapter offers: debugpy has "raised" and "uncaught"; delve stops on panics always.
        val offered = run.capabilities?.path("exceptionBreakpointFilters")?.toList()?.map { it.path("filter").asString("") }.orEmpty()
        // An adapter that offers no filters gets no request.
        if (offered.isEmpty()) return
        // caught maps to "raised" and uncaught to "uncaught", and only filters the adapter offers
        // are sent.
        val filters = listOfNotNull("raised".takeIf { exceptionBreaks.caught }, "uncaught".takeIf { exceptionBreaks.uncaught }).filter { it in offered }
        run.dap.request("setExceptionBreakpoints", mapOf("filters" to filters))
    }

    private fun resolve(file: String): String {
        if (file.isBlank()) throw DebuggerException(400, "A breakpoint needs a file.")
        // A relative path resolves against the open folder; for example, "src/app.py" with folder
        // /w gives /w/src/app.py.
        val path = Path.of(file).let { if (it.isAbsolute) it else (root() ?: throw DebuggerException(409, "Open a folder first.")).resolve(it) }
        return path.normalize().toString()
    }

    // Stack, variables and evaluation: ids are "<runId>.<adapter number>".

    private fun locate(id: String): Pair<Run, Int> {
        // "d3.1000" splits into run d3 and number 1000. An id with no dot keeps the whole text as
        // its number, which fails toIntOrNull and gives 404.
        val run = live[id.substringBeforeLast('.')] ?: throw DebuggerException(404, "No debug session for '$id'.")
        val number = id.substringAfterLast('.').toIntOrNull() ?: throw DebuggerException(404, "No debug session for '$id'.")
        return run to number
    }

    private fun locatePause(pauseId: String): Pair<Run, Long> {
        val (run, thread) = locate(pauseId)
        // For a pause id the number is the thread id, and that thread must be paused right now.
        if (!run.paused.containsKey(thread.toLong())) throw DebuggerException(409, "Thread $thread of ${run.id} is not paused.")
        return run to thread.toLong()
    }

    private suspend fun children(run: Run, ref: Int): List<DebugVariable> =
        run.dap.request("variables", mapOf("variablesReference" to ref)).path("variables").toList().map { v ->
            val name = v.path("name").asString("")
            val inner = v.path("variablesReference").asInt(0)
            // A reference above 0 means the value can be opened. The last field, the setter id, is
            // "<run>.<parent ref>/<name>", such as "d3.7/count", and setValue reads it back.
            DebugVariable(name, v.path("value").asString(""), v.path("type").asString("").ifEmpty { null }, if (inner > 0) "${run.id}.$inner" else null, "${run.id}.$ref/$name")
        }

    suspend fun variables(frameId: String): DebugVariablesResponse {
        val (run, frame) = locate(frameId)
        // Each scope gets an id "<run>.<ref>" that variablesByRef can open later.
        val scopes = run.dap.request("scopes", mapOf("frameId" to frame)).path("scopes").toList().map { scope ->
            val ref = scope.path("variablesReference").asInt(0)
            // Expensive scopes (globals of a big module) open on demand through their ref.
            DebugScope(scope.path("name").asString(""), "${run.id}.$ref", if (scope.path("expensive").asBoolean(false)) emptyList() else children(run, ref))
        }
        return DebugVariablesResponse(frameId, scopes)
    }

    suspend fun variablesByRef(ref: String, start: Int, count: Int): List<DebugVariable> {
        val (run, number) = locate(ref)
        // All children are fetched first and the page is cut afterwards; negative bounds count as
        // 0.
        return children(run, number).drop(start.coerceAtLeast(0)).take(count.coerceAtLeast(0))
    }

    suspend fun evaluate(frameId: String, expression: String): DebugEvaluateResponse {
        val (run, frame) = locate(frameId)
        val body = run.dap.request("evaluate", mapOf("expression" to expression, "frameId" to frame, "context" to "repl"))
        val ref = body.path("variablesReference").asInt(0)
        return DebugEvaluateResponse(body.path("result").asString(""), body.path("type").asString("").ifEmpty { null }, if (ref > 0) "${run.id}.$ref" else null)
    }

    suspend fun setValue(setter: String, value: String): DebugVariable {
        // "d3.7/count" finds run d3 and reference 7; the name is count.
        val (run, ref) = locate(setter.substringBefore('/'))
        // Without a '/' the name is empty and the request is refused.
        val name = setter.substringAfter('/', "").ifEmpty { throw DebuggerException(400, "'$setter' names no variable.") }
        val body = run.dap.request("setVariable", mapOf("variablesReference" to ref, "name" to name, "value" to value))
        val inner = body.path("variablesReference").asInt(0)
        return DebugVariable(name, body.path("value").asString(""), body.path("type").asString("").ifEmpty { null }, if (inner > 0) "${run.id}.$inner" else null, setter)
    }

    suspend fun readTable(table: String, start: Int, count: Int, columnStart: Int, columnCount: Int): DebugTableResponse {
        val (run, ref) = locate(table)
        val all = children(run, ref)
        // Rows are children of the table reference and cells are each row's children, both paged
        // the same way; the total counts all rows.
        val rows = all.drop(start.coerceAtLeast(0)).take(count.coerceAtLeast(0)).map { row ->
            val cells = row.ref?.let { children(run, locate(it).second) }.orEmpty()
            DebugTableRow(row.name, row.value, cells.drop(columnStart.coerceAtLeast(0)).take(columnCount.coerceAtLeast(0)))
        }
        return DebugTableResponse(table, all.size, rows)
    }

    private fun requireCapability(run: Run, capability: String, what: String) {
        if (!run.supports(capability)) throw DebuggerException(409, "The ${run.runtime} debugger cannot $what.")
    }

    suspend fun disassembly(frameId: String, count: Int): JsonNode {
        val (run, frame) = locate(frameId)
        requireCapability(run, "supportsDisassembleRequest", "disassemble")
        // Only frames whose stackTrace entry carried an address have one here.
        val pointer = run.instructionPointers[frame] ?: throw DebuggerException(409, "Frame $frameId has no instruction address.")
        return run.dap.request("disassemble", mapOf("memoryReference" to pointer, "instructionCount" to count, "resolveSymbols" to true))
    }

    suspend fun readMemory(frameId: String, memoryReference: String, count: Int): JsonNode {
        val (run, _) = locate(frameId)
        requireCapability(run, "supportsReadMemoryRequest", "read memory")
        return run.dap.request("readMemory", mapOf("memoryReference" to memoryReference, "count" to count))
    }

    suspend fun registers(frameId: String): List<DebugVariable> {
        val (run, frame) = locate(frameId)
        // The registers scope is the first scope whose name contains "register", ignoring case.
        val scope = run.dap.request("scopes", mapOf("frameId" to frame)).path("scopes")
            .firstOrNull { it.path("name").asString("").contains("register", true) }
            ?: throw DebuggerException(409, "The ${run.runtime} debugger shows no registers.")
        return children(run, scope.path("variablesReference").asInt(0))
    }

    suspend fun setWatchpoint(frameId: String, name: String, accessType: String): JsonNode {
        val (run, frame) = locate(frameId)
        requireCapability(run, "supportsDataBreakpoints", "watch a variable")
        val info = run.dap.request("dataBreakpointInfo", mapOf("name" to name, "frameId" to frame))
        // An empty dataId means the adapter cannot watch the name; its description is used as the
        // message when present.
        val dataId = info.path("dataId").asString("").ifEmpty { throw DebuggerException(409, info.path("description").asString("'$name' cannot be watched.")) }
        // DAP setDataBreakpoints replaces every data breakpoint of the run, so only this watch
        // stays active.
        return run.dap.request("setDataBreakpoints", mapOf("breakpoints" to listOf(mapOf("dataId" to dataId, "accessType" to accessType))))
    }

    // Running, pausing and stepping.

    /** Waits until [run] stops again or ends after [before], at most [timeoutMs]: a call answers with where the program is then. */
    private suspend fun awaitStop(run: Run, before: Int, timeoutMs: Long): DebugSession {
        // A timeout is not an error: the answer is then simply the current state, possibly still
        // running.
        withTimeoutOrNull(timeoutMs) { run.stops.first { it > before } }
        return run.info()
    }

    private suspend fun resumeThread(run: Run, thread: Long, command: String): Int {
        // The count is taken before the request, so a stop that arrives right after it is still
        // seen.
        val before = run.stops.value
        // DAP sends no "continued" for a request the client made: the thread runs from here.
        run.paused.remove(thread)
        // Published before the request, so the flows show the thread running at once.
        publishPaused()
        run.dap.request(command, mapOf("threadId" to thread))
        return before
    }

    suspend fun stepPaused(pauseId: String, action: StepAction): DebugSession {
        val (run, thread) = locatePause(pauseId)
        if (action == StepAction.BACK) requireCapability(run, "supportsStepBack", "step back")
        val before = resumeThread(run, thread, action.dap)
        // A continue waits 2 s, since the program may run for long; steps wait 10 s.
        return awaitStop(run, before, if (action == StepAction.CONTINUE) 2_000 else 10_000)
    }

    suspend fun runTo(pauseId: String, file: String, line: Int): DebugSession {
        val (run, thread) = locatePause(pauseId)
        val path = resolve(file)
        // A temporary breakpoint at the target line is added to the file's set for this run only.
        pushFile(run, path, extraLine = line)
        val before = resumeThread(run, thread, "continue")
        // Once the program stops, or the wait times out, the file is resent without the temporary
        // line if the run is still live.
        return awaitStop(run, before, 10_000).also { if (!run.ended) runCatching { pushFile(run, path) } }
    }

    suspend fun pause(runId: String): DebugSession {
        val run = live[runId] ?: throw DebuggerException(404, "No debug session '$runId'.")
        // The first thread the adapter lists is the one paused.
        val thread = run.dap.request("threads").path("threads").firstOrNull()?.path("id")?.asLong(0)
            ?: throw DebuggerException(409, "$runId has no thread to pause.")
        val before = run.stops.value
        run.dap.request("pause", mapOf("threadId" to thread))
        return awaitStop(run, before, 5_000)
    }

    suspend fun resume(runId: String): DebugSession {
        val run = live[runId] ?: throw DebuggerException(404, "No debug session '$runId'.")
        if (run.paused.isEmpty()) throw DebuggerException(409, "$runId is not paused.")
        // The keys are copied because resumeThread removes them; no stop is awaited.
        run.paused.keys.toList().forEach { resumeThread(run, it, "continue") }
        return run.info()
    }

    /** Leaves the program running without its debugger. */
    suspend fun detach(runId: String): List<DebugSession> {
        val run = live[runId] ?: throw DebuggerException(404, "No debug session '$runId'.")
        // Asks the adapter to leave the program running; failures are ignored and the run is ended
        // here anyway.
        runCatching { run.dap.request("disconnect", mapOf("terminateDebuggee" to false), 5_000) }
        end(run)
        return sessions.value
    }

    // Recordings, history and processes.

    fun listRecordings(): List<DebugRecordingResponse> = recordingsState.value

    /** Moves through a recording's pauses: back to the one before, any other step to the one after. */
    fun step(id: String, action: StepAction): DebugRecordingResponse {
        val recording = recordings[id] ?: throw DebuggerException(404, "No recording '$id'.")
        val response = synchronized(recording) {
            val next = if (action == StepAction.BACK) recording.position - 1 else recording.position + 1
            // The position stays within the pauses: with 3 pauses at position 2, a forward step
            // stays at 2; an empty recording stays at 0.
            recording.position = next.coerceIn(0, (recording.pauses.size - 1).coerceAtLeast(0))
            recording.response()
        }
        publishRecordings()
        return response
    }

    fun listHistory(): List<DebugHistoryEntry> = synchronized(history) { history.toList() }

    fun getHistoryEntry(id: String): DebugHistoryEntry =
        listHistory().firstOrNull { it.id == id } ?: throw DebuggerException(404, "No ended debug session '$id'.")

    fun clearHistory() {
        synchronized(history) { history.clear() }
    }

    /** This user's processes a debugger could look at, with their commands. */
    suspend fun listProcesses(): List<DebugProcess> = runInterruptible(Dispatchers.IO) {
        // When this process's user cannot be read, processes of all users are listed.
        val user = ProcessHandle.current().info().user().orElse(null)
        // Processes whose command cannot be read are left out, and arguments are joined with
        // spaces.
        ProcessHandle.allProcesses().toList()
            .filter { it.info().command().isPresent && (user == null || it.info().user().orElse(null) == user) }
            .map { DebugProcess(it.pid(), it.info().command().get(), it.info().arguments().orElse(emptyArray()).joinToString(" ")) }
    }
}
