package com.altatix.client.response

/** An imported agent session. [places] says where it ran ("terminal"); [steps] counts its steps. */
data class ReplayRecordingResponse(
    val id: String,
    val agentName: String,
    val title: String,
    val sessionId: String,
    val cwd: String?,
    val branch: String?,
    val model: String?,
    val turns: Int,
    val steps: Int,
    val startedAt: String?,
    val updatedAt: Long,
    val places: List<String>,
    val starred: Boolean,
    val stopped: Boolean,
    val source: String,
)

/** One page of recordings; [next] is the cursor of the following page, null on the last. */
data class ReplayRecordingsPage(val recordings: List<ReplayRecordingResponse>, val next: String?)

data class TerminalSessionResponse(
    val id: String,
    val agentName: String,
    val title: String,
    val cwd: String?,
    val branch: String?,
    val turns: Int,
    val updatedAt: Long,
    val path: String,
    val imported: Boolean,
)

/**
 * What one transcript line did: [kind] is prompt, answer, tool or result. A tool step names its
 * [tool] and the [path] it wrote; a result step is [failed] when the tool reported an error.
 */
data class ReplayStepItem(
    val kind: String,
    val text: String?,
    val tool: String? = null,
    val path: String? = null,
    val failed: Boolean = false,
)

/** [seq] is the transcript line number; -1 marks the end of a followed recording. */
data class ReplayStep(val seq: Long, val at: String?, val item: ReplayStepItem)

/** [next] is the after value of the following page, if any. */
data class ReplayStepsResponse(val id: String, val steps: List<ReplayStep>, val next: Long?, val stopped: Boolean)

/**
 * A file as the session's writes and edits left it at step [seq]. [known] is false when it was only
 * edited, never written whole, so its text before the edits is not in the transcript.
 */
data class ReplayFileResponse(val id: String, val path: String, val seq: Long, val known: Boolean, val text: String?, val changes: List<Long>)

data class ReplaySetupResponse(val folders: List<String>, val alwaysConnect: Boolean, val sessions: Int)

data class ReplayScorePart(val name: String, val value: Int, val note: String)

/** [score] runs from 0 to 100, from the share of the session's tool calls that did not fail. */
data class ReplayScoreResponse(val id: String, val score: Int, val parts: List<ReplayScorePart>)

data class ReviewedFile(val path: String, val changes: List<Long>, val decision: String?, val note: String?)

data class ReviewedFailure(val seq: Long, val tool: String?, val text: String?)

/** The files a session changed, the tool calls that failed, and the model's [judgement]. */
data class SessionReviewResponse(
    val id: String,
    val title: String,
    val files: List<ReviewedFile>,
    val failures: List<ReviewedFailure>,
    val judgement: String,
)

data class AgentConnectResponse(val sessionId: String, val tab: String, val title: String, val model: String?, val steps: Int)

data class AgentMovePreviewResponse(
    val carried: List<String>,
    val model: String?,
    val effort: String?,
    val mode: String?,
    val fullAccess: Boolean,
    val notCarried: List<String>,
    val readable: String,
    val pid: Long,
    val started: Long?,
    val fingerprint: String,
    val endsAtOnce: Boolean,
    val background: List<String>,
)

/** A move that did not happen carries the live process's [pid] and [started], for a forced retry. */
data class AgentMoveResponse(
    val moved: Boolean,
    val forced: Boolean,
    val pid: Long? = null,
    val started: Long? = null,
    val carried: List<String> = emptyList(),
    val model: String? = null,
    val effort: String? = null,
    val mode: String? = null,
    val fullAccess: Boolean = false,
    val notCarried: List<String> = emptyList(),
    val readable: String? = null,
    val background: List<String> = emptyList(),
    val terminalTold: Boolean = false,
    val backgroundAlive: Boolean = false,
)
