package com.altatix.client.request

/**
 * A warning sweep over the files under [scope] (a folder inside the open one; blank for all of it):
 * [scan] reads the source files, [units] adds the warnings of those build units' last builds.
 */
data class SweepOpenRequest(val scope: String = "", val scan: Boolean = true, val units: List<String> = emptyList())

/** The warnings to fix, by id. */
data class SweepFixRequest(val warnings: List<String> = emptyList())

/** The file whose last fix to undo. */
data class SweepUndoRequest(val path: String = "")

/** The editor's unsaved [text] of [file]. */
data class LiveCheckRequest(val file: String = "", val text: String = "")

data class LiveFixesRequest(val file: String = "", val text: String = "")

/** Applies the fix of problem [problem] to [text]. */
data class LiveFixRequest(val file: String = "", val text: String = "", val problem: String = "")

data class LiveForgetRequest(val file: String = "")

/** A Python notebook's code cells, in order. */
data class NotebookLintRequest(val cells: List<String> = emptyList())
