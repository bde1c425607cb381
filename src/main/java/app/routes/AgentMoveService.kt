/*
 * Moves a terminal-held Claude Code session over in two steps: preview asks the backend what a
 * move would do and returns a fingerprint of the launch flags and full-access state, and move
 * performs the handover, optionally checking that fingerprint. Both steps resolve the session
 * through claude, which rejects anything other than a Claude session with a terminal target. Move
 * records its work as a cancellable progress entry that is completed, failed or cancelled on every
 * path out of its try block. Blocking client calls go through runOnIo.
 */
package app.routes

import com.altatix.agent.AgentTerminalTarget
import com.altatix.agentreplay.move.LaunchFlags
import com.altatix.agentreplay.move.MovePreview
import com.altatix.agentreplay.move.ProcessIdentity
import com.altatix.client.request.AgentMoveRequest
import com.altatix.client.response.AgentMovePreviewResponse
import com.altatix.client.response.AgentMoveResponse
import com.altatix.notification.Work

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Moves a Claude Code session that a terminal has open over to this side,
 * carrying the launch flags that survive the handover.
 */
class AgentMoveService(
    private val terminal: ReplayStore,
    private val sessions: AgentClient,
    private val backend: AgentBackend,
    private val progress: ProgressTracker,
) {
    /**
     * Shows what a move would carry over and what it would leave behind,
     * without starting any progress tracking.
     */
    suspend fun preview(id: String): AgentMovePreviewResponse {
        val target = claude(id)
        val move = backend.look(target.cliSessionId)
        val flags = move.flags
        // The same fullAccess value is folded into the fingerprint in movePreview, so move can
        // recompute and compare it.
        val fullAccess = runOnIo { sessions.fullAccessOf(id, flags.mode, flags.fullAccess) }
        return movePreview(flags, fullAccess, move)
    }

    suspend fun move(request: AgentMoveRequest): AgentMoveResponse {
        // A missing session only changes the label here; claude, called inside the try, throws, so
        // the failure is recorded on the tracked work.
        val title = runOnIo { sessions.target(request.sessionId) }?.title ?: "a session"
        val tracked = progress.begin(Work(kind = "agent-move", label = "Move of $title from the terminal", cancellable = true))
        return try {
            val target = claude(request.sessionId)
            // The process identity is built only when a pid is supplied.
            val identity = request.pid?.let { ProcessIdentity(it, request.started) }
            // Checks that the launch flags still match the fingerprint the preview handed out.
            val matches = request.fingerprint?.let { expected ->
                { flags: LaunchFlags, endsAtOnce: Boolean ->
                    flags.fingerprint(sessions.fullAccessOf(request.sessionId, flags.mode, flags.fullAccess), endsAtOnce) == expected
                }
            }
            // When the request has no fingerprint, matches is null and the backend receives no
            // flag check.
            val result = backend.move(target.cliSessionId, request.force, identity, matches)
            // This path returns the process pid and start time, the same pair move accepts back as
            // request.pid and request.started.
            if (!result.moved) {
                val message = "Claude Code is still open in your terminal. Quit it there (/exit), then try again."
                tracked.fail(message)
                return AgentMoveResponse(
                    moved = false,
                    forced = request.force,
                    pid = result.process.pid,
                    started = result.process.startedAt,
                )
            }
            val flags = result.flags
            sessions.recordLaunch(request.sessionId, flags.args, flags.model, flags.effort, flags.mode, flags.fullAccess)
            terminal.closeMoveOverlay()
            val fullAccess = runOnIo { sessions.fullAccessOf(request.sessionId, flags.mode, flags.fullAccess) }
            val notified = backend.notifyMoved(result.tty, target.cliSessionId, result.killed)
            // Example: two carried lines a and b, full access and an untold terminal give "Carried
            // over: a; b. Full access. The terminal was not told." With nothing carried, trim
            // drops the leading space of the first appended part, and with no parts at all the
            // note is "Continues here."
            val note = buildString {
                if (flags.carried.isNotEmpty()) append("Carried over: ${flags.carried.joinToString("; ") { it.line }}.")
                if (fullAccess) append(" Full access.")
                if (result.forced) append(" Forced.")
                if (result.backgroundAlive) append(" Ended at once; its background commands keep running.")
                if (!notified) append(" The terminal was not told.")
            }.trim().ifEmpty { "Continues here." }
            tracked.complete(note)
            AgentMoveResponse(
                moved = true,
                forced = result.forced,
                carried = flags.carried.map { it.line },
                model = flags.model,
                effort = flags.effort,
                mode = flags.mode,
                fullAccess = fullAccess,
                notCarried = flags.notCarried,
                readable = result.flags.readable,
                background = result.background,
                terminalTold = notified,
                backgroundAlive = result.backgroundAlive,
            )
        } catch (cancellation: CancellationException) {
            // This catch must come before the Exception catch, since CancellationException is an
            // Exception; rethrowing keeps coroutine cancellation propagating.
            tracked.cancel()
            throw cancellation
        } catch (error: Exception) {
            tracked.fail(error.message ?: "The move failed.")
            throw error
        }
    }

    private suspend fun claude(id: String): AgentTerminalTarget {
        val target = runOnIo { sessions.target(id) }
        // A null target and a non-claude provider both give the same 409 MOVE_NOT_TERMINAL error.
        if (target == null || target.provider != "claude") {
            throw ApiException(
                "MOVE_NOT_TERMINAL",
                "Only a Claude Code session that a terminal has open can be moved here.",
                409,
            )
        }
        return target
    }

    private fun movePreview(flags: LaunchFlags, fullAccess: Boolean, move: MovePreview): AgentMovePreviewResponse =
        AgentMovePreviewResponse(
            flags.carried.map { it.line },
            flags.model,
            flags.effort,
            flags.mode,
            fullAccess,
            flags.notCarried,
            flags.readable,
            move.process.pid,
            move.process.startedAt,
            flags.fingerprint(fullAccess, move.endsAtOnce),
            move.endsAtOnce,
            move.background,
        )

    /**
     * runInterruptible runs the block on the IO dispatcher and interrupts its thread if the
     * coroutine is cancelled.
     */
    private suspend fun <T> runOnIo(block: () -> T): T = runInterruptible(Dispatchers.IO, block)
}
