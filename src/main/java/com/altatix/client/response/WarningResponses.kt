package com.altatix.client.response

/**
 * A warning in [file] at [line]:[column] (1-based). [rule] names the check; [source] is "scan" or
 * the build unit whose compiler printed it; [code] is the line as it read, so a fix of a changed
 * line is refused.
 */
data class WarningResponse(
    val id: String,
    val file: String,
    val line: Int,
    val column: Int,
    val rule: String,
    val message: String,
    val fixable: Boolean,
    val source: String = "scan",
    val code: String = "",
)

/** A sweep: [state] is running, done or stopped; [files] counts the files read so far. */
data class SweepResponse(
    val id: String,
    val state: String,
    val scope: String,
    val startedAt: Long,
    val finishedAt: Long?,
    val files: Int,
    val warnings: List<WarningResponse>,
)

/** Warnings fixed in [path] by one edit of the file ([edit] in the edit log). */
data class WarningFixResponse(
    val edit: String,
    val path: String,
    val sweep: String,
    val warnings: List<String>,
    val time: Long,
    val undone: Boolean = false,
)

/** What fixing [warnings] would make of [path]. */
data class FixPreviewResponse(val path: String, val sweep: String, val warnings: List<WarningResponse>, val before: String, val after: String)

/** A build unit of the open folder and the warnings of its last build. */
data class BuildFoundResponse(val unit: String, val tool: String, val file: String, val warnings: Int)

/** The problems of the editor's last text of [file]. */
data class LiveProblemsResponse(val file: String, val problems: List<WarningResponse>)

/** A fix offered for [problem]. */
data class LiveFixOfferResponse(val problem: String, val title: String)

/** The text after the fix and its problems. */
data class LiveFixResponse(val file: String, val text: String, val problems: List<WarningResponse>)

/** A problem in notebook cell [cell] (0-based) at its [line]. */
data class NotebookProblemResponse(val cell: Int, val line: Int, val column: Int, val rule: String, val message: String)
