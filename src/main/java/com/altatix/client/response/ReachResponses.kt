/*
 * Reach verdicts per symbol nest in a file answer, and counts per file give a lighter summary.
 * Impact answers split the affected symbols into seeds, callers and the routes, jobs and tests
 * they lead to. A range answer wraps one impact with the files changed between two revisions, and
 * boundary answers pair crossings with gaps at one place.
 */
package com.altatix.client.response

// What the reach, impact and boundary routes answer.

data class ReachStep(val id: String, val qualified: String, val path: String, val startLine: Int)

/** [reach] is reached, maybe or not-reached; [via] leads from the entry [entryId] to the symbol. */
data class ReachSymbolResponse(
    val id: String, val name: String, val qualified: String, val kind: String, val startLine: Int, val endLine: Int,
    val reach: String, val reason: String, val entryId: String?, val via: List<ReachStep>,
)

/**
 * [indexed] tells whether the index holds [path].
 */
data class ReachFileResponse(val path: String, val indexed: Boolean, val symbols: List<ReachSymbolResponse>)

/**
 * Per-file tallies of the three reach verdicts.
 */
data class ReachFileCount(val path: String, val reached: Int, val maybe: Int, val notReached: Int)

data class ReachCountsResponse(val indexed: Boolean, val counts: List<ReachFileCount>)

/**
 * [hops] counts the call steps from a seed; [viaBoundary] marks a path that crossed a boundary.
 */
data class ImpactSymbolResponse(val id: String, val name: String, val qualified: String, val file: String, val line: Int, val hops: Int, val viaBoundary: Boolean)

data class ImpactEntryResponse(
    val id: String, val name: String, val qualified: String, val kind: String, val why: String,
    val file: String, val line: Int, val hops: Int, val via: List<String>, val viaBoundary: Boolean,
)

data class ChangeImpactResponse(
    val seeds: List<ImpactSymbolResponse>, val callers: List<ImpactSymbolResponse>,
    val routes: List<ImpactEntryResponse>, val jobs: List<ImpactEntryResponse>, val tests: List<ImpactEntryResponse>,
)

data class SemanticFileResponse(val path: String, val kind: String, val label: String, val foldable: Boolean)

/**
 * The impact of the change from [base] to [head], with the files it changed.
 */
data class RangeImpactResponse(val base: String, val head: String, val changedFiles: List<String>, val impact: ChangeImpactResponse, val files: List<SemanticFileResponse>)

data class BoundaryCrossingResponse(
    val kind: String, val direction: String, val key: String, val file: String, val line: Int,
    val symbolId: String?, val confidence: Double, val code: String,
)

data class BoundaryGapResponse(val kind: String, val key: String, val line: Int, val endLine: Int, val code: String, val reason: String)

data class BoundaryAtResponse(val crossings: List<BoundaryCrossingResponse>, val gaps: List<BoundaryGapResponse>)
