/*
 * Answers about a Go project as immutable data classes: build settings and the constraint verdict
 * on a file, compiler remarks, race-detector and go generate runs, struct layouts, error sites and
 * file marks. Each answer nests lists of the smaller records declared beside it, and nullable
 * fields mark values that may be absent.
 */
package com.altatix.client.response

import com.altatix.projectmodel.go.GoConstraintHint

/** The Go build settings of a project, the host's platform, and the files constraints keep out or in. */
data class GoConfigResponse(
    val projectPath: String, val hasGoMod: Boolean, val hasGoWork: Boolean, val targetGoos: String, val targetGoarch: String,
    val hostGoos: String, val hostGoarch: String, val userTags: List<String>, val cgoEnabled: Boolean,
    val constraints: List<GoConstraintHint>, val selection: GoFileConstraintResponse?,
)

/**
 * The constraint verdict on [file], carried as [GoConfigResponse.selection]; [expression] is null
 * when there is none.
 */
data class GoFileConstraintResponse(val file: String, val included: Boolean, val expression: String?, val customTags: List<String>, val reason: String)

/** The compiler's remarks on [file]'s package; the counts are of this answer's annotations. */
data class GoEscapeResponse(val file: String, val annotations: List<GoEscapeAnnotationResponse>, val escapes: Int, val inlines: Int, val bces: Int)

/**
 * One remark at [line]:[column]; [file] can name another file of the same package, since the
 * remarks cover the whole package.
 */
data class GoEscapeAnnotationResponse(val file: String, val line: Int, val column: Int, val kind: String, val message: String)

/**
 * A race-enabled run: the [command] that ran, its [exitCode] and [output], and the race [reports]
 * found.
 */
data class GoRaceRunResponse(val command: List<String>, val exitCode: Int, val output: String, val reports: List<GoRaceReportResponse>)

data class GoRaceReportResponse(val summary: String, val address: String?, val groups: List<GoRaceGroupResponse>)

/**
 * One stack of a report; [goroutine] is null when the goroutine is unknown.
 */
data class GoRaceGroupResponse(val role: String, val title: String, val goroutine: Int?, val address: String?, val frames: List<GoStackFrameResponse>)

data class GoGenerateResponse(val command: List<String>, val exitCode: Int, val output: String)

/** A struct's layout; [wastedBytes] is what the [suggestedOrder] of its fields would save. */
data class GoStructLayoutResponse(
    val name: String, val line: Int, val sizeBytes: Long, val alignBytes: Long, val optimalSizeBytes: Long, val wastedBytes: Long,
    val fields: List<GoFieldLayoutResponse>, val suggestedOrder: List<String>,
)

/**
 * [paddingBefore] is the gap left before [offsetBytes] so that the field meets its [alignBytes].
 */
data class GoFieldLayoutResponse(val name: String, val type: String, val sizeBytes: Long, val alignBytes: Long, val offsetBytes: Long, val paddingBefore: Long)

data class GoErrorChainResponse(
    val file: String, val sentinels: List<GoErrorSiteResponse>, val customTypes: List<GoErrorSiteResponse>,
    val wraps: List<GoErrorSiteResponse>, val checks: List<GoErrorSiteResponse>, val warnings: List<GoErrorSiteResponse>,
)

/**
 * [warning] is null unless the site is flagged.
 */
data class GoErrorSiteResponse(val kind: String, val line: Int, val name: String, val detail: String, val warning: String?)

data class GoFileMarksResponse(
    val file: String, val generatedBy: String?, val generatedSource: String?, val generates: List<GoGenerateMarkResponse>,
    val embeds: List<GoEmbedMarkResponse>, val interfaceSites: List<GoInterfaceSiteResponse>,
)

data class GoGenerateMarkResponse(val line: Int, val program: String, val command: String, val output: String?)

/** An embed line's [patterns] and the project files they match. */
data class GoEmbedMarkResponse(val line: Int, val patterns: List<String>, val files: List<String>)

data class GoInterfaceSiteResponse(val name: String, val kind: String, val direction: String, val line: Int, val character: Int, val receiver: String?)
