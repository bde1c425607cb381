package com.altatix.diagram

// A diagram kept as a scene: its nodes with their source, and the index snapshot it was drawn from.

enum class DiagramKind(val id: String) {
    ACTIVITY("activity"),
}

/** Where a scene's facts come from: the code's structure, read from the index. */
enum class DiagramEvidence {
    STRUCTURAL,
}

/** The key a scene is kept under: a kind of diagram of one symbol in one index snapshot. */
data class DiagramRequest(val kind: DiagramKind, val symbolId: String, val snapshot: String)

data class DiagramSource(val file: String, val line: Int, val endLine: Int)

data class DiagramNode(val id: String, val title: String, val kind: String, val source: DiagramSource)

data class DiagramEdge(val id: String, val from: String, val to: String, val label: String?, val kind: String)

data class DiagramScene(
    val id: String,
    val kind: DiagramKind,
    val title: String,
    val evidence: DiagramEvidence,
    val snapshot: String,
    val nodes: List<DiagramNode>,
    val edges: List<DiagramEdge>,
    val notes: List<String>,
)
