package app.routes

import com.altatix.agentreplay.move.CarriedFlag
import com.altatix.agentreplay.move.LaunchFlags
import com.altatix.agentreplay.move.MovePreview
import com.altatix.agentreplay.move.MoveResult
import com.altatix.agentreplay.move.ProcessIdentity
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The terminal side of a move: finds the [program] process that has a CLI session open (its
 * command line names the session, as `--resume <id>` does), reads its launch flags, ends it and
 * tells its terminal.
 */
class AgentBackend(private val program: String = "claude") {
    suspend fun look(cliSessionId: String): MovePreview = runInterruptible(Dispatchers.IO) {
        preview(find(cliSessionId) ?: throw ApiException("MOVE_NO_PROCESS", "No terminal has the Claude Code session $cliSessionId open.", 404))
    }

    /**
     * Not moved while the process runs and the move is not [force]d, or is forced for another
     * process than [identity]. A session no terminal has open moves without ending anything.
     */
    suspend fun move(
        cliSessionId: String,
        force: Boolean,
        identity: ProcessIdentity?,
        matches: ((LaunchFlags, Boolean) -> Boolean)?,
    ): MoveResult = runInterruptible(Dispatchers.IO) {
        val process = find(cliSessionId)
            ?: return@runInterruptible MoveResult(true, identity ?: ProcessIdentity(0, null), LaunchFlags.NONE, null, false, false, emptyList(), false)
        val seen = preview(process)
        if (!force || identity != seen.process) {
            return@runInterruptible MoveResult(false, seen.process, seen.flags, null, false, false, seen.background, false)
        }
        if (matches != null && !matches(seen.flags, seen.endsAtOnce)) {
            throw ApiException("MOVE_CHANGED", "The session's launch flags changed since the preview. Look again, then move.", 409)
        }
        val tty = runCatching { Files.readSymbolicLink(Path.of("/proc/${process.pid()}/fd/0")).toString() }.getOrNull()?.takeIf { it.startsWith("/dev/") }
        val children = process.descendants().toList()
        process.destroy()
        // A polite end first; one that does not come in five seconds is forced.
        if (runCatching { process.onExit().get(5, TimeUnit.SECONDS) }.isFailure) process.destroyForcibly()
        MoveResult(true, seen.process, seen.flags, tty, true, true, seen.background, children.any { it.isAlive })
    }

    /** Writes a line to the terminal the process ran in; false when there is none or it cannot be written. */
    suspend fun notifyMoved(tty: String?, cliSessionId: String, killed: Boolean): Boolean = runInterruptible(Dispatchers.IO) {
        if (tty == null) return@runInterruptible false
        val ended = if (killed) " It was ended here." else ""
        runCatching { Files.writeString(Path.of(tty), "\r\n[wtfcode] Claude Code session $cliSessionId continues in wtfcode.$ended\r\n") }.isSuccess
    }

    private fun find(cliSessionId: String): ProcessHandle? = ProcessHandle.allProcesses().use { all ->
        all.filter { commandLine(it).let { line -> programIndex(line) >= 0 && cliSessionId in line } }.findFirst().orElse(null)
    }

    private fun commandLine(process: ProcessHandle): List<String> {
        val info = process.info()
        return listOfNotNull(info.command().orElse(null)) + info.arguments().orElse(emptyArray())
    }

    // The program may run under node, so its name is looked for among the arguments too.
    private fun programIndex(line: List<String>): Int = line.indexOfFirst { it.substringAfterLast('/') == program }

    private fun preview(process: ProcessHandle): MovePreview {
        val line = commandLine(process)
        val background = process.descendants().map { commandLine(it).joinToString(" ") }.toList()
        val identity = ProcessIdentity(process.pid(), process.info().startInstant().map { it.toEpochMilli() }.orElse(null))
        return MovePreview(identity, flags(line.drop(programIndex(line) + 1)), background.isEmpty(), background)
    }

    /** The model, effort, permission and folder flags carry over; the session's own and unknown ones do not. */
    private fun flags(args: List<String>): LaunchFlags {
        val carried = mutableListOf<CarriedFlag>()
        val notCarried = mutableListOf<String>()
        var model: String? = null
        var effort: String? = null
        var mode: String? = null
        var fullAccess = false
        var i = 0
        while (i < args.size) {
            val arg = args[i]
            val value = args.getOrNull(i + 1)
            when (arg) {
                "--model", "--effort", "--permission-mode", "--add-dir" -> {
                    if (value != null) carried += CarriedFlag("$arg $value", listOf(arg, value))
                    when (arg) { "--model" -> model = value; "--effort" -> effort = value; "--permission-mode" -> mode = value }
                    i++
                }
                "--dangerously-skip-permissions" -> { fullAccess = true; carried += CarriedFlag(arg, listOf(arg)) }
                // The session's own flags: the session here is that session already.
                "--resume", "-r", "--session-id" -> i++
                "--continue", "-c" -> {}
                else -> notCarried += arg
            }
            i++
        }
        return LaunchFlags(carried, notCarried, model, effort, mode, fullAccess)
    }
}
