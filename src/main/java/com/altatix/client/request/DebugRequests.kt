package com.altatix.client.request

/** The breakpoint lines of one [file] (absolute or relative to the open folder); replaces that file's lines. */
data class BreakpointsRequest(val file: String = "", val lines: List<Int> = emptyList())

/** [hold] false keeps the breakpoint but lets the program run past it, logging that it was reached. */
data class BreakpointHoldRequest(val file: String = "", val line: Int = 0, val hold: Boolean = true)

/** [mode] "condition", "hitCount" or "log" says what [condition] is: an expression, a hit count or a log message. */
data class BreakpointOptionsRequest(
    val file: String = "",
    val line: Int = 0,
    val mode: String? = null,
    val condition: String? = null,
    val enabled: Boolean = true,
)

data class DebugMuteRequest(val muted: Boolean = false)

data class DebugExceptionsRequest(val caught: Boolean = false, val uncaught: Boolean = true)

data class DebugEvaluateRequest(val expression: String = "")

data class DebugMemoryRequest(val memoryReference: String = "", val count: Int = 256)

data class DebugRunToRequest(val file: String = "", val line: Int = 0)

/** [setter] is the one a variable of the variables answer carries. */
data class DebugSetValueRequest(val setter: String = "", val value: String = "")

/** [action]: over, into, out, continue or back. */
data class DebugStepRequest(val action: String = "")

/** [table] is a variable's ref; rows are its children, columns the rows' children. */
data class DebugTableRequest(
    val table: String = "",
    val start: Int = 0,
    val count: Int = 100,
    val columnStart: Int = 0,
    val columnCount: Int = 50,
)

data class DebugWatchSuggestRequest(val file: String = "", val line: Int = 0)

/** [accessType]: read, write or readWrite, as DAP names them. */
data class DebugWatchpointRequest(val name: String = "", val accessType: String = "write")
