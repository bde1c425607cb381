package com.altatix.client.timeline

/** One commit of the open folder's history; [index] 0 is the newest. */
data class TimelineEvent(
    val index: Int,
    val hash: String,
    val author: String,
    val at: Long,
    val subject: String,
    val files: List<String>,
)

/** The folder's history, newest first, with the starts (Mondays, UTC) of the weeks that have commits. */
data class TimelineResponse(val folder: String, val events: List<TimelineEvent>, val weeks: List<String>)

/** One week's commits; [previous] and [next] are the nearest weeks that have commits, if any. */
data class TimelineWeek(
    val start: String,
    val end: String,
    val previous: String?,
    val next: String?,
    val events: List<TimelineEvent>,
)

/** The files in the tree of the commit at [index]. */
data class TimelineTree(val index: Int, val hash: String, val files: List<String>)

/**
 * A week's summary built from its commits: authors and the most-touched files are counted from
 * git; [note] is the AI model's answer. [written] is the file it was written to, when asked.
 */
data class TimelineSummary(
    val start: String,
    val end: String,
    val commits: Int,
    val authors: Map<String, Int>,
    val topFiles: List<String>,
    val note: String,
    val written: String?,
)
