/*
 * Data classes for the C/C++ answers: the native build setup, sanitizer runs, template errors,
 * macro expansion and compile-time profiles. Sanitizer results nest from report to group to frame.
 * A compile profile splits its cost by unit, header and template.
 */
package com.altatix.client.response

// Answers of the C/C++ routes. Paths are relative to the project, "." for the project itself.

data class NativeConfigResponse(
    val root: String,
    val selectedBuildDir: String?,
    val configuredBuildDir: String?,
    val buildDirs: List<NativeBuildDirResponse>,
    val cppDefaultClangTidy: Boolean,
    val hasOverride: Boolean,
    val cppDefaultHeaderInsertion: String,
)

/**
 * One build folder on offer; [selected] and [configured] are separate flags, just as
 * NativeConfigResponse keeps selectedBuildDir and configuredBuildDir apart.
 */
data class NativeBuildDirResponse(val path: String, val label: String, val selected: Boolean, val configured: Boolean)

/**
 * The command, its exit code and its full output are kept beside the structured [reports].
 */
data class SanitizerRunResponse(val sanitizer: String, val buildDir: String?, val command: String, val exitCode: Int, val output: String, val reports: List<SanitizerReportResponse>)

data class SanitizerReportResponse(val tool: String, val kind: String, val summary: String?, val address: String?, val groups: List<SanitizerGroupResponse>)

/**
 * A group has a [role] and [title], a [thread] when one is named, and its [mutexes] over its
 * [frames].
 */
data class SanitizerGroupResponse(val role: String, val title: String, val thread: String?, val mutexes: List<String>, val frames: List<SanitizerFrameResponse>)

/**
 * Every location field may be null; [index] is the frame's number in its stack.
 */
data class SanitizerFrameResponse(val index: Int, val address: String?, val function: String?, val file: String?, val line: Int?, val column: Int?, val system: Boolean)

/**
 * One template error at a single place, with its [notes] and a count in [hiddenLibraryFrames].
 */
data class DistilledTemplateErrorResponse(
    val path: String,
    val line: Int,
    val column: Int,
    val message: String,
    val code: String?,
    val reason: String?,
    val hiddenLibraryFrames: Int,
    val notes: List<TemplateNoteResponse>,
)

data class TemplateNoteResponse(val path: String, val line: Int, val column: Int, val message: String, val library: Boolean)

/** [original] is the asked line as written, [expanded] what the preprocessor makes of it. */
data class MacroExpandResponse(val original: String, val expanded: String, val compiler: String?, val error: String?)

/**
 * [buildDir] may be null; [traceCount] and [totalMs] sit beside the three cost lists.
 */
data class CompileProfileResponse(
    val buildDir: String?,
    val traceCount: Int,
    val totalMs: Double,
    val units: List<CompileUnitCostResponse>,
    val headers: List<HeaderCompileCostResponse>,
    val templates: List<TemplateCompileCostResponse>,
)

data class CompileUnitCostResponse(val file: String, val totalMs: Double, val frontendMs: Double, val backendMs: Double)

data class HeaderCompileCostResponse(val path: String, val totalMs: Double, val avgMs: Double, val includeCount: Int, val includedBy: List<String>)

data class TemplateCompileCostResponse(val symbol: String, val totalMs: Double, val count: Int)
