package com.altatix.datatrace

/** A Python [script] to trace; [input] (any JSON) is bound to the name `input`. */
data class TraceRunRequest(val script: String? = null, val input: Any? = null)

/** One executed line of the script and the values of its variables just before it ran. */
data class TraceStep(val line: Int, val text: String, val values: Map<String, String>)

/** What the trace engine returned: its steps, the printed output, `result`, and the failure if any. */
data class DataTraceResult(val steps: List<TraceStep>, val output: String, val result: Any?, val error: String?)

data class TraceRun(
    val steps: List<TraceStep> = emptyList(),
    val output: String = "",
    val result: Any? = null,
    val errors: List<String> = emptyList(),
) {
    companion object {
        fun fromResult(result: DataTraceResult) =
            TraceRun(result.steps, result.output, result.result, listOfNotNull(result.error))
    }
}
