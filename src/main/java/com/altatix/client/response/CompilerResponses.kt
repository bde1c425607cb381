package com.altatix.client.response

// Answers of the builder (/api/compiler) and the compiler index (/api/compiler-index).

/**
 * A folder the open folder can build with [tool], found by its build [file]; [state] is idle,
 * running, succeeded, failed or stopped, with the problems of its last build.
 */
data class BuildUnitResponse(
    val id: String,
    val tool: String,
    val file: String,
    val state: String,
    val build: String?,
    val errors: Int,
    val warnings: Int,
)

/** A problem the compiler printed; [file] is relative to the open folder when inside it. */
data class BuildProblemResponse(
    val unit: String,
    val build: String,
    val task: String,
    val file: String,
    val line: Int,
    val column: Int?,
    val severity: String,
    val message: String,
)

/** A unit's builds, oldest first. */
data class UnitMetricsResponse(val unit: String, val builds: List<BuildSummaryResponse>, val averageMs: Long)

data class BuildSummaryResponse(val id: String, val state: String, val startedAt: Long, val durationMs: Long, val errors: Int, val warnings: Int)

/** One build and its steps; [message] says why a step could not start. */
data class BuildMetricsResponse(
    val id: String,
    val unit: String,
    val state: String,
    val startedAt: Long,
    val durationMs: Long,
    val message: String?,
    val tasks: List<TaskMetricsResponse>,
)

/** A step of a build; the counts are its problems, only those in [file] when one is asked for. */
data class TaskMetricsResponse(val build: String, val name: String, val command: String, val durationMs: Long, val exitCode: Int?, val errors: Int, val warnings: Int)

/** The step [name]'s runs over the unit's builds. */
data class TaskHistoryResponse(val unit: String, val name: String, val file: String?, val runs: List<TaskMetricsResponse>)

/** A compiler or build tool; [path] is null when it is not installed. */
data class CompilerEntryResponse(val id: String, val path: String?, val version: String?)

data class CompilerRunResponse(val id: String, val command: String, val exitCode: Int, val output: String)
