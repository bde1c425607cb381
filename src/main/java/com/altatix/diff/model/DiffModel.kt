package com.altatix.diff.model

/**
 * A file's change to analyze: [head] is its text after the change, [base] before it, and [edits]
 * the unified diff between them; without [edits] the lines between the texts' common start and
 * end count as changed.
 */
data class DiffAnalyzeRequest(val path: String = "", val base: String = "", val head: String = "", val edits: String = "")

/** A function of the file whose lines the change touches, by its index id. */
data class DiffChangedFunction(val nodeId: String, val label: String, val owner: String?, val startLine: Int, val endLine: Int)

/** A caller of the changed functions; [blastRadius] is how many of them it calls. */
data class DiffCallerImpact(val nodeId: String, val label: String, val owner: String, val file: String, val line: Int, val blastRadius: Int)

data class DiffAnalysis(val path: String, val changed: List<DiffChangedFunction>, val callers: List<DiffCallerImpact>)
