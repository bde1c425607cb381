package app.routes

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A debug run; [runtime] joins its runtimes with '+', e.g. "node+go". */
data class DebugSessionInfo(val runId: String, val runtime: String)

data class PausedFrame(val function: String, val file: String?, val source: String?, val line: Int)

data class PausedSession(val runId: String, val threadId: Long, val reason: String, val frames: List<PausedFrame>)

/** The debugger's runs and paused threads, only as the Go routes read them until the debugger area (issue 14) joins. */
class DebugRegistry {
    val sessions: StateFlow<List<DebugSessionInfo>> = MutableStateFlow(emptyList())
    val pausedSessions: StateFlow<List<PausedSession>> = MutableStateFlow(emptyList())
}
