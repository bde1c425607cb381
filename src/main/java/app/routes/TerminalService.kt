package app.routes

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible

/** What a terminal's socket is sent: the output so far, a marker, then live output, the exit, or a fall-behind. */
sealed class ShellEvent {
    class Snapshot(val bytes: ByteArray) : ShellEvent()
    object Live : ShellEvent()
    class Exit(val code: Int) : ShellEvent()
    object Overflow : ShellEvent()
}

data class TerminalView(val id: String, val pid: Long, val cwd: String, val cols: Int, val rows: Int, val alive: Boolean, val exitCode: Int?, val startedAt: Long)

data class TerminalEntry(val name: String, val folder: Boolean)

data class TerminalFolder(val path: String, val entries: List<TerminalEntry>)

/**
 * Shells on a pseudo-terminal, started in the open folder. util-linux `script` gives the shell its
 * pty and passes its bytes through pipes, which keeps native pty libraries out. Each keeps its recent output,
 * so a socket that connects late is first sent what it missed; an exited shell stays listed, with
 * its exit code, until it is killed.
 */
class TerminalService(private val root: () -> Path?, private val dataDir: Path) {
    private val shells = ConcurrentHashMap<String, Shell>()
    private val sequence = AtomicLong()

    fun terminals(): List<TerminalView> = shells.values.sortedBy { it.startedAt }.map { it.view() }

    suspend fun open(cols: Int, rows: Int, vi: Boolean): TerminalView = runInterruptible(Dispatchers.IO) {
        val dir = root() ?: Path.of(System.getProperty("user.home"))
        val env = HashMap(System.getenv())
        env["TERM"] = "xterm-256color"
        // Readline reads its editing mode from INPUTRC, so vi mode needs no command typed into the shell.
        if (vi) env["INPUTRC"] = viInputrc().toString()
        val shell = env["SHELL"]?.takeIf { Files.isExecutable(Path.of(it)) } ?: "/bin/bash"
        val (width, height) = cols.coerceIn(2, 1000) to rows.coerceIn(2, 1000)
        // The size is set from inside the pty before the shell starts, so its first prompt fits.
        val builder = ProcessBuilder("script", "-qfec", "stty cols $width rows $height; exec $shell -i", "/dev/null")
            .directory(dir.toFile()).redirectErrorStream(true)
        builder.environment().putAll(env)
        val id = "t${sequence.incrementAndGet()}"
        Shell(id, builder.start(), dir.toString(), width, height).also { shells[id] = it }.view()
    }

    suspend fun write(id: String, text: String) = runInterruptible(Dispatchers.IO) {
        val out = shell(id).process.outputStream
        out.write(text.toByteArray())
        out.flush()
    }

    /** Sets the pty's size from outside (stty on the shell's terminal); the shell gets SIGWINCH. */
    suspend fun resize(id: String, cols: Int, rows: Int) = runInterruptible(Dispatchers.IO) {
        val shell = shell(id)
        shell.cols = cols.coerceIn(2, 1000)
        shell.rows = rows.coerceIn(2, 1000)
        shell.terminal()?.let { ProcessBuilder("stty", "-F", it, "cols", "${shell.cols}", "rows", "${shell.rows}").start().waitFor() }
    }

    fun kill(id: String) {
        val shell = shells.remove(id) ?: throw TerminalException(404, "There is no terminal $id.")
        shell.process.descendants().forEach { it.destroyForcibly() }
        shell.process.destroyForcibly()
    }

    /**
     * The terminal's frames: its recent output as one snapshot, [ShellEvent.Live], then each new
     * piece of output until it exits. Throws at once for an unknown id, before any frame.
     */
    fun outbox(id: String): Flow<ShellEvent> {
        val shell = shell(id)
        return flow {
            val reader = Reader()
            val (replay, exited) = shell.subscribe(reader)
            try {
                if (replay.isNotEmpty()) emit(ShellEvent.Snapshot(replay))
                emit(ShellEvent.Live)
                if (exited != null) return@flow emit(ShellEvent.Exit(exited))
                for (event in reader.channel) emit(event)
                if (reader.overflowed) emit(ShellEvent.Overflow)
            } finally {
                shell.unsubscribe(reader)
            }
        }
    }

    suspend fun listFolders(cwd: String, names: List<String>): List<TerminalFolder> = names.mapNotNull { readFolder(cwd, it) }

    /** The entries of [name] under [cwd], folders first; null when it is no folder or cannot be read. */
    suspend fun readFolder(cwd: String, name: String): TerminalFolder? = runInterruptible(Dispatchers.IO) {
        val dir = runCatching { Path.of(cwd).resolve(name).normalize() }.getOrNull()
        if (dir == null || !Files.isDirectory(dir) || !Files.isReadable(dir)) return@runInterruptible null
        runCatching {
            Files.list(dir).use { paths ->
                paths.limit(MAX_ENTRIES).map { TerminalEntry(it.fileName.toString(), Files.isDirectory(it)) }.toList()
            }
        }.getOrNull()?.let { entries -> TerminalFolder(dir.toString(), entries.sortedWith(compareBy({ !it.folder }, { it.name }))) }
    }

    private fun shell(id: String) = shells[id] ?: throw TerminalException(404, "There is no terminal $id.")

    private fun viInputrc(): Path {
        val file = dataDir.resolve("terminal").resolve("inputrc-vi")
        if (!Files.exists(file)) {
            Files.createDirectories(file.parent)
            Files.writeString(file, "\$include /etc/inputrc\nset editing-mode vi\n")
        }
        return file
    }

    /** One socket's queue; a socket that lets it fill has fallen behind and is told so. */
    private class Reader {
        val channel = Channel<ShellEvent>(READER_FRAMES)
        @Volatile var overflowed = false
    }

    private class Shell(val id: String, val process: Process, val cwd: String, @Volatile var cols: Int, @Volatile var rows: Int) {
        val startedAt = System.currentTimeMillis()
        private var recent = ByteArray(0)
        private val readers = mutableListOf<Reader>()
        private var exitCode: Int? = null

        init {
            thread(isDaemon = true, name = "terminal-$id") { pump() }
        }

        fun view() = TerminalView(id, process.pid(), cwd, cols, rows, process.isAlive, exitCode, startedAt)

        /** The pty the shell reads (`/dev/pts/N`), from its standard input under /proc. */
        fun terminal(): String? = process.descendants().toList().firstNotNullOfOrNull { child ->
            runCatching { Files.readSymbolicLink(Path.of("/proc/${child.pid()}/fd/0")).toString() }.getOrNull()?.takeIf { it.startsWith("/dev/pts/") }
        }

        @Synchronized
        fun subscribe(reader: Reader): Pair<ByteArray, Int?> {
            if (exitCode == null) readers += reader
            return recent to exitCode
        }

        @Synchronized
        fun unsubscribe(reader: Reader) {
            readers -= reader
        }

        private fun pump() {
            val buffer = ByteArray(8192)
            while (true) {
                val read = try { process.inputStream.read(buffer) } catch (e: IOException) { -1 }
                if (read < 0) break
                publish(buffer.copyOf(read))
            }
            val code = process.waitFor()
            synchronized(this) {
                exitCode = code
                readers.forEach { it.channel.trySend(ShellEvent.Exit(code)); it.channel.close() }
                readers.clear()
            }
        }

        @Synchronized
        private fun publish(bytes: ByteArray) {
            // Only the tail is kept for late sockets, like a terminal's scrollback.
            recent = (recent + bytes).let { if (it.size > MAX_RECENT) it.copyOfRange(it.size - MAX_RECENT, it.size) else it }
            val behind = readers.filter { !it.channel.trySend(ShellEvent.Snapshot(bytes)).isSuccess }
            behind.forEach { it.overflowed = true; it.channel.close() }
            readers -= behind.toSet()
        }
    }

    private companion object {
        const val MAX_RECENT = 256 * 1024
        const val READER_FRAMES = 1024
        const val MAX_ENTRIES = 2000L
    }
}
