package app.routes

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A debug run; [runtime] names its runtimes joined by '+', e.g. "node+go". */
data class DebugSessionInfo(val runId: String, val runtime: String)

data class PausedFrame(val function: String, val file: String?, val source: String?, val line: Int)

/** A thread stopped in a debug run, with its stack. */
data class PausedSession(val runId: String, val threadId: Long, val reason: String, val frames: List<PausedFrame>)

/**
 * The debugger's sessions, as the Go routes read them for live goroutines. Only these members are
 * here until the debugger area joins; it has no sessions yet.
 */
class DebugRegistry {
    val sessions: StateFlow<List<DebugSessionInfo>> = MutableStateFlow(emptyList())
    val pausedSessions: StateFlow<List<PausedSession>> = MutableStateFlow(emptyList())
}
