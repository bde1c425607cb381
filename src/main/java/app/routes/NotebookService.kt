/*
 * Runs one Jupyter kernel per notebook path under an open folder, each through a Python helper
 * process that ensureKernel starts and that a Kernel's pump coroutine reads. Every request first
 * turns its path into a folder-relative id with key, and that id keys the kernels map, the events
 * and the status answers. Commands go to the helper's stdin as JSON lines through the synchronized
 * send. Replies either go back to a waiting internal run (table reads) or out on one shared event
 * flow that events() filters per notebook. The ready deferred gates startup: ensureKernel waits on
 * it, and pump fails it if the helper exits first.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.request.NotebookRunRequest
import com.altatix.client.request.NotebookTableRequest
import com.altatix.client.request.NotebookWidgetRequest
import com.altatix.notebook.NotebookEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

/**
 * Jupyter kernels, one per notebook of the open folder. Each kernel is driven by a small Python
 * helper over `jupyter_client` (Debian's python3-jupyter-client and python3-ipykernel), which speaks
 * the wire protocol to the kernel and turns its messages into JSON lines; commands go to its stdin.
 * The kernel's messages are published as [NotebookEvent]s for the live socket.
 */
class NotebookService {
    /**
     * state is the helper-reported execution state, "dead", or "none" when no kernel exists for
     * the path.
     */
    data class KernelStatus(val path: String, val state: String, val pid: Long? = null)
    data class RunStarted(val path: String, val run: String, val state: String)
    data class Table(val path: String, val variable: String, val columns: List<Any?>, val rows: List<Any?>)
    /**
     * next is the console size at read time; passing it back as from returns only lines added
     * since.
     */
    data class Console(val lines: List<String>, val next: Int)
    data class Fix(val path: String, val problems: List<String>, val state: String)

    /**
     * SupervisorJob keeps one pump's failure from cancelling the other kernels' pumps.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val kernels = ConcurrentHashMap<String, Kernel>()
    /**
     * Serializes startups, so two requests for the same notebook cannot start two helpers.
     */
    private val starting = Mutex()
    /**
     * With no replay, events emitted while nobody subscribes are dropped; the buffer lets pump
     * emit without waiting on slow collectors.
     */
    private val events = MutableSharedFlow<NotebookEvent>(extraBufferCapacity = 4096)
    /**
     * One log for all notebooks, guarded by synchronized(console), growing for the service's
     * lifetime.
     */
    private val console = mutableListOf<String>()

    /**
     * path is the id from key, not the absolute file.
     */
    private inner class Kernel(val path: String, val process: Process, val log: Path) {
        /**
         * Volatile because pump's coroutine writes it while request threads read it.
         */
        @Volatile var state = "starting"
        val ready = CompletableDeferred<Unit>()
        /**
         * Bound to the helper's stdin; only send writes to it.
         */
        private val writer = process.outputStream.bufferedWriter()

        /** Runs started for the service itself (tables): their output is gathered here, not published. */
        val internal = ConcurrentHashMap<String, Pair<StringBuilder, CompletableDeferred<Map<*, *>>>>()

        /**
         * Synchronized so JSON lines from concurrent requests never interleave on the pipe.
         */
        @Synchronized
        fun send(command: Map<String, Any?>) {
            if (!process.isAlive) throw NotebookException(409, "The kernel of $path has stopped; restart it.")
            writer.write(Json.mapper.writeValueAsString(command))
            writer.newLine()
            writer.flush()
        }

        /** Reads the helper's lines until it exits, then marks the kernel dead. */
        fun pump() = scope.launch {
            // The kernel shares the helper's stdout: a line of its own (os.system output…) is not a message.
            process.inputStream.bufferedReader().useLines { lines ->
                lines.filter { it.startsWith("{\"type\"") }.forEach { handle(Json.mapper.readValue(it, Map::class.java)) }
            }
            // Reached when the helper's stdout closes, that is, when the helper has exited.
            state = "dead"
            // Has no effect if ready already completed; otherwise the waiting ensureKernel gets
            // the last 2000 characters of stderr.
            ready.completeExceptionally(NotebookException(502, "The kernel of $path did not start: ${log.toFile().readText().takeLast(2000)}"))
            Files.deleteIfExists(log)
            // Fails pending table reads now instead of letting them wait out their 30-second
            // timeout.
            internal.values.forEach { it.second.completeExceptionally(NotebookException(409, "The kernel of $path stopped.")) }
            // Two-argument remove drops the entry only while it still maps to this kernel, so a
            // newer kernel for the path stays.
            kernels.remove(path, this@Kernel)
            events.emit(NotebookEvent(path, "status", state = state))
        }

        private suspend fun handle(message: Map<*, *>) {
            val type = message["type"] as String
            val run = message["req"] as String?
            val content = message["content"] as? Map<*, *> ?: emptyMap<String, Any?>()
            // "ready" is the helper's own line, written once wait_for_ready returns.
            if (type == "ready") ready.complete(Unit)
            // Keeps the previous state when a status message lacks execution_state.
            if (type == "status") state = content["execution_state"] as String? ?: state
            // Messages of an internal run are consumed here and never published; stream text
            // accumulates and execute_reply completes the wait with the reply content.
            run?.let { internal[it] }?.let { (out, done) ->
                if (type == "stream") out.append(content["text"])
                // An error arrives before execute_reply, so the later complete call finds the
                // deferred already done and changes nothing.
                if (type == "error") done.completeExceptionally(NotebookException(400, "${content["ename"]}: ${content["evalue"]}"))
                if (type == "execute_reply") done.complete(content)
                return
            }
            @Suppress("UNCHECKED_CAST")
            val data = content["data"] as Map<String, Any?>?
            val text = when (type) {
                "stream" -> content["text"] as String?
                "error" -> ((content["traceback"] as List<*>?)?.joinToString("\n") ?: "").replace(ANSI, "").ifBlank { "${content["ename"]}: ${content["evalue"]}" }
                "execute_result", "display_data" -> data?.get("text/plain") as String?
                "execute_reply" -> content["status"] as String?
                else -> message["message"] as String?
            }
            // Only stream text reaches the console, from every notebook alike.
            if (type == "stream" && text != null) synchronized(console) { console += text }
            events.emit(NotebookEvent(path, type, run, text, data, (content["execution_state"] as String?)))
        }
    }

    /**
     * E.g. root /w with path "a/../nb.ipynb" gives id "nb.ipynb"; "../x.ipynb" normalizes outside
     * /w and is rejected, as is a blank path.
     */
    private fun key(root: Path, path: String): Pair<String, Path> {
        val file = root.resolve(path).normalize()
        if (path.isBlank() || !file.startsWith(root)) throw NotebookException(400, "A notebook path under the open folder is needed.")
        return root.relativize(file).invariantSeparatorsPathString to file
    }

    /**
     * Never starts a kernel; a kernel that pump already removed as dead also answers 404.
     */
    private fun kernel(root: Path, path: String): Kernel =
        kernels[key(root, path).first] ?: throw NotebookException(404, "No kernel is running for $path.")

    /** The notebook's kernel, started in the notebook's folder when it has none. */
    private suspend fun ensureKernel(root: Path, path: String): Kernel = starting.withLock {
        val (id, file) = key(root, path)
        // A live kernel is reused; an entry whose process has exited is replaced.
        kernels[id]?.takeIf { it.process.isAlive }?.let { return@withLock it }
        // The helper's and kernel's stderr go to a file, so a chatty kernel never fills a pipe no one reads.
        val log = withContext(Dispatchers.IO) { Files.createTempFile("kernel", ".log") }
        val process = withContext(Dispatchers.IO) {
            // -u keeps the helper's output unbuffered so lines arrive as written; argv[1] is the
            // notebook's folder, or root when the file has no parent.
            ProcessBuilder(PYTHON, "-u", "-c", HELPER, (file.parent ?: root).toString()).redirectError(log.toFile()).start()
        }
        val kernel = Kernel(id, process, log)
        // Registered before ready so pump's conditional remove can find it.
        kernels[id] = kernel
        // Must start before the await below, since only pump completes ready.
        kernel.pump()
        try {
            // Leaves room beyond the helper's own 60-second wait_for_ready for launching the
            // kernel.
            withTimeout(90_000) { kernel.ready.await() }
        } catch (e: Exception) {
            // Killing the helper closes its stdout, so pump marks the kernel dead and removes its
            // entry.
            process.destroyForcibly()
            // pump's 502, carrying the stderr log, passes through; other failures, such as the
            // timeout, become 504.
            throw e as? NotebookException ?: NotebookException(504, "The kernel of $path did not start in time.")
        }
        kernel
    }

    fun kernelStatus(root: Path, path: String): KernelStatus {
        val kernel = kernels[key(root, path).first] ?: return KernelStatus(key(root, path).first, "none")
        return KernelStatus(kernel.path, kernel.state, kernel.process.pid())
    }

    /** Starts the run and answers at once; its output comes on the live socket under the run's id. */
    suspend fun runNotebook(root: Path, request: NotebookRunRequest): RunStarted {
        // Given code wins; only blank code reads the cell from disk, and this happens before any
        // kernel starts.
        val code = request.code.ifBlank { cellSource(key(root, request.path).second, request.cell) }
        val kernel = ensureKernel(root, request.path)
        // The helper maps the kernel's msg_id to this id and sends it as req on every message the
        // run produces, so clients match events to the run.
        val run = UUID.randomUUID().toString()
        withContext(Dispatchers.IO) { kernel.send(mapOf("op" to "execute", "id" to run, "code" to code)) }
        // The state is the last one reported, taken before this run's own status messages arrive.
        return RunStarted(kernel.path, run, kernel.state)
    }

    /** The source of code cell [cell] of the .ipynb file. */
    private fun cellSource(file: Path, cell: Int?): String {
        // cell indexes the whole cells array, whatever each entry's cell_type.
        if (cell == null || !file.isRegularFile()) throw NotebookException(400, "Give the code to run, or a cell of an existing notebook.")
        val cells = (Json.mapper.readValue(file.readText(), Map::class.java)["cells"] as List<*>?).orEmpty()
        val source = (cells.getOrNull(cell) as Map<*, *>?)?.get("source") ?: throw NotebookException(404, "The notebook has no cell $cell.")
        // The .ipynb format stores source as one string or as a list of lines that keep their
        // newlines, hence joining with "".
        return if (source is List<*>) source.joinToString("") else source.toString()
    }

    suspend fun interruptKernel(root: Path, path: String) =
        withContext(Dispatchers.IO) { kernel(root, path).send(mapOf("op" to "interrupt")) }

    suspend fun restartKernel(root: Path, path: String): KernelStatus {
        val kernel = kernel(root, path)
        // The helper restarts the kernel in place, keeping the same helper process and pid, then
        // writes a "restarted" message.
        withContext(Dispatchers.IO) { kernel.send(mapOf("op" to "restart")) }
        return KernelStatus(kernel.path, "restarting", kernel.process.pid())
    }

    suspend fun shutdownKernel(root: Path, path: String): KernelStatus {
        val kernel = kernel(root, path)
        withContext(Dispatchers.IO) {
            kernel.send(mapOf("op" to "shutdown"))
            // Gives the helper 20 seconds to shut its kernel down and exit before killing it.
            if (!kernel.process.waitFor(20, TimeUnit.SECONDS)) kernel.process.destroyForcibly()
        }
        // pump would also remove the entry once stdout closes; both removals are conditional on
        // this kernel.
        kernels.remove(kernel.path, kernel)
        return KernelStatus(kernel.path, "dead")
    }

    /** Says what keeps the notebook's kernel from running, and starts a fresh one when it can. */
    suspend fun fixKernel(root: Path, path: String): Fix {
        // Exit code 0 means both modules imported.
        val check = withContext(Dispatchers.IO) { command(listOf(PYTHON, "-c", "import ipykernel, jupyter_client"), 30) }
        val problems = if (check.first == 0) emptyList() else listOf("$PYTHON cannot import ipykernel and jupyter_client (Debian: python3-ipykernel python3-jupyter-client): ${check.second}")
        // A running kernel is shut down whether or not the check passed.
        kernels[key(root, path).first]?.let { shutdownKernel(root, path) }
        if (problems.isNotEmpty()) return Fix(key(root, path).first, problems, "none")
        // Starts a fresh kernel and waits for its ready before answering "idle".
        return Fix(ensureKernel(root, path).path, problems, "idle")
    }

    /** pip into the kernel's Python; its failure (no index reachable, a managed environment…) is the answer. */
    suspend fun addPackages(root: Path, path: String, packages: List<String>): Map<String, Any?> {
        // Called only to reject a path outside the folder; its result is unused.
        key(root, path)
        // A name must start with a letter or digit, so no entry can read as a pip option; extras
        // and version specifiers such as "pandas[sql]>=2" pass.
        if (packages.isEmpty() || packages.any { !PACKAGE.matches(it) }) throw NotebookException(400, "Give package names to add.")
        // Zero retries and a 10-second timeout bound network waits; the whole install is given 300
        // seconds.
        val (code, output) = withContext(Dispatchers.IO) { command(listOf(PYTHON, "-m", "pip", "install", "--user", "--retries", "0", "--timeout", "10") + packages, 300) }
        if (code != 0) throw NotebookException(502, "Adding ${packages.joinToString()} failed: ${output.takeLast(2000)}")
        return mapOf("installed" to packages, "output" to output, "restartNeeded" to true)
    }

    /** Reads the variable's first rows in the kernel as JSON, without publishing the run. */
    suspend fun table(root: Path, request: NotebookTableRequest): Table {
        // The variable name is pasted into Python source, hence the identifier check.
        if (!IDENTIFIER.matches(request.variable)) throw NotebookException(400, "A variable name is needed.")
        // Needs a running kernel and never starts one.
        val kernel = kernel(root, request.path)
        val run = UUID.randomUUID().toString()
        val out = StringBuilder()
        val done = CompletableDeferred<Map<*, *>>()
        // Registered before sending, so no reply can arrive before its waiter exists.
        kernel.internal[run] = out to done
        // E.g. 0 becomes 1 and 50000 becomes 10000.
        val limit = request.limit.coerceIn(1, 10_000)
        // Objects with to_json print their first rows in orient='split' form; anything else
        // becomes one "value" column; either way the printed JSON holds "columns" and "data".
        val code = "import json as _j\n_v = ${request.variable}\n" +
            "print(_v.head($limit).to_json(orient='split', default_handler=str) if hasattr(_v, 'to_json') else " +
            "_j.dumps({'columns': ['value'], 'data': [[x] for x in list(_v)[:$limit]]}, default=str))\ndel _v, _j"
        try {
            withContext(Dispatchers.IO) { kernel.send(mapOf("op" to "execute", "id" to run, "code" to code, "silent" to true)) }
            withTimeout(30_000) { done.await() }
        } finally {
            // Removed on success, error or timeout alike.
            kernel.internal.remove(run)
        }
        // Parses only the stream text this run gathered.
        val table = Json.mapper.readValue(out.toString().trim(), Map::class.java)
        return Table(kernel.path, request.variable, table["columns"] as List<*>? ?: emptyList<Any?>(), table["data"] as List<*>? ?: emptyList<Any?>())
    }

    fun consoleOutput(root: Path, from: String): Console = synchronized(console) {
        // A non-numeric from counts as 0; e.g. from "7" with 5 lines clamps to 5, giving no lines
        // and next 5.
        val start = (from.toIntOrNull() ?: 0).coerceIn(0, console.size)
        Console(console.subList(start, console.size).toList(), console.size)
    }

    suspend fun widget(root: Path, request: NotebookWidgetRequest) = withContext(Dispatchers.IO) {
        // Forwarded as a comm_msg on the kernel's shell channel.
        kernel(root, request.path).send(mapOf("op" to "comm", "comm_id" to request.commId, "data" to request.data))
    }

    /** The notebook's kernel messages from now on, starting with its present state. */
    fun events(root: Path, path: String): Flow<NotebookEvent> {
        val id = key(root, path).first
        // onSubscription sends the new subscriber alone a status snapshot before live events; the
        // filter drops other notebooks' events.
        return events.onSubscription { emit(NotebookEvent(id, "status", state = kernels[id]?.state ?: "none")) }.filter { it.path == id }
    }

    /** Stops every kernel: the helpers shut theirs down when their stdin closes. */
    fun close() {
        // Closing stdin ends the helper's read loop, which shuts its kernel down; each helper gets
        // 10 seconds before it is killed.
        kernels.values.forEach { it.process.outputStream.close(); if (!it.process.waitFor(10, TimeUnit.SECONDS)) it.process.destroyForcibly() }
        kernels.clear()
        // Cancels every pump coroutine.
        scope.cancel()
    }

    private fun command(cmd: List<String>, seconds: Long): Pair<Int, String> {
        // stderr merges into stdout, so the returned text holds both.
        val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) process.destroyForcibly()
        return process.exitValue() to output
    }

    private companion object {
        /**
         * Chosen once when the class loads.
         */
        val PYTHON = if (File("/usr/bin/python3").canExecute()) "/usr/bin/python3" else "python3"
        /**
         * Strips terminal colour codes from tracebacks.
         */
        val ANSI = Regex("\u001B\\[[0-9;]*m")
        val IDENTIFIER = Regex("[A-Za-z_][A-Za-z0-9_]*")
        val PACKAGE = Regex("[A-Za-z0-9][A-Za-z0-9._\\-\\[\\],=<>!~]*")

        /** The helper: argv[1] is the kernel's working folder; JSON commands in, JSON messages out. */
        val HELPER = """
import json, queue, sys, threading
from jupyter_client import KernelManager
out_lock, lock, reqs = threading.Lock(), threading.Lock(), {}
def out(o):
    with out_lock:
        sys.stdout.write(json.dumps(o, default=str) + "\n"); sys.stdout.flush()
try:
    km = KernelManager(kernel_name="python3")
    km.start_kernel(cwd=sys.argv[1])
    kc = km.client(); kc.start_channels(); kc.wait_for_ready(timeout=60)
except Exception as e:
    sys.stderr.write(repr(e)); sys.exit(1)
def pump(get):
    while True:
        try: m = get(timeout=1)
        except queue.Empty: continue
        except BaseException: return
        with lock: req = reqs.get(m["parent_header"].get("msg_id"))
        out({"type": m["msg_type"], "req": req, "content": m["content"]})
for get in (kc.get_iopub_msg, kc.get_shell_msg):
    threading.Thread(target=pump, args=(get,), daemon=True).start()
out({"type": "ready"})
for line in sys.stdin:
    c = json.loads(line); op = c["op"]
    if op == "execute":
        with lock:
            s = c.get("silent", False)
            reqs[kc.execute(c["code"], silent=s, store_history=not s, allow_stdin=False)] = c["id"]
    elif op == "interrupt": km.interrupt_kernel()
    elif op == "restart": km.restart_kernel(now=True); out({"type": "restarted"})
    elif op == "comm": kc.shell_channel.send(kc.session.msg("comm_msg", {"comm_id": c["comm_id"], "data": c["data"]}))
    elif op == "shutdown": break
kc.stop_channels(); km.shutdown_kernel(now=True)
"""
    }
}
