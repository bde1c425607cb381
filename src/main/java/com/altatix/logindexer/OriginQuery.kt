package com.altatix.logindexer

/** A log line to find the code of, with the lines around it and what its run tells. */
data class OriginQuery(
    val line: String,
    val before: List<String>,
    val after: List<String>,
    val hints: RunHints,
    val limit: Int,
    val loggerFile: String?,
)

/** What a run tells about where its output comes from: the files that write it. */
data class RunHints(val files: List<String>) {
    companion object {
        val NONE = RunHints(emptyList())
    }
}
