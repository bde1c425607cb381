package com.altatix.client.response

/**
 * A debugger variable. [ref] opens its children (null when it has none); [setter] is what
 * `/api/debug/set-value` takes to change it.
 */
data class DebugVariable(val name: String, val value: String, val type: String?, val ref: String?, val setter: String)

data class DebugScope(val name: String, val ref: String, val variables: List<DebugVariable>)

data class DebugVariablesResponse(val frameId: String, val scopes: List<DebugScope>)

data class DebugEvaluateResponse(val result: String, val type: String?, val ref: String?)

/** One row of a table view: a child of the table variable and its own children as cells. */
data class DebugTableRow(val name: String, val value: String, val cells: List<DebugVariable>)

data class DebugTableResponse(val table: String, val total: Int, val rows: List<DebugTableRow>)

/** Watch expressions for a frame, from its variables and the code line; [note] is the AI model's answer. */
data class DebugWatchSuggestionsResponse(val frameId: String, val suggestions: List<String>, val note: String)

/** A process on this machine a debugger could look at. */
data class DebugProcess(val pid: Long, val command: String, val arguments: String)

/** An ended debug run, with the end of its output. */
data class DebugHistoryEntry(
    val id: String,
    val runtime: String,
    val program: String,
    val startedAt: Long,
    val endedAt: Long,
    val exitCode: Int?,
    val output: String,
)

/**
 * The pauses a debug run went through, kept so they can be stepped through again, backwards too.
 * [position] is the pause shown, [paused] that pause with [variables] its top frame's locals then.
 */
data class DebugRecordingResponse(
    val id: String,
    val program: String,
    val position: Int,
    val total: Int,
    val paused: app.routes.DebugPausedState?,
    val variables: List<DebugVariable>,
)
