package com.altatix.client.response

// What the code index answers: its state, the files, the call graph, search hits and code.

/** [state] is idle, indexing, ready or error; [snapshot] changes whenever an indexed file does. */
data class IndexStatusResponse(
    val state: String,
    val root: String,
    val snapshot: String = "",
    val files: Int = 0,
    val message: String? = null,
)

data class TreeResponse(val root: String, val files: List<String>)

/** A function, method or type; [label] is `name()` for callables. Lines are 1-based. */
data class FlowNode(
    val id: String,
    val label: String,
    val owner: String?,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val kind: String,
)

/** [from] calls [to] (type "call") at [line]; [confidence] is 1.0 when the callee is certain. */
data class FlowEdge(
    val from: String,
    val to: String,
    val type: String,
    val label: String,
    val line: Int,
    val confidence: Double,
)

data class GraphResponse(val root: String, val files: Int, val nodes: List<FlowNode>, val edges: List<FlowEdge>)

data class GraphSummary(val root: String, val files: Int, val functions: Int, val types: Int, val edges: Int)

data class Subgraph(val focus: String, val nodes: List<FlowNode>, val edges: List<FlowEdge>)

data class CallChainResponse(val focus: String?, val nodes: List<FlowNode>, val edges: List<FlowEdge>)

data class SearchHit(
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val symbol: String?,
    val kind: String?,
    val match: String,
    val score: Int,
    val excerpt: String,
    val excerptStartLine: Int,
)

data class SearchResponse(val query: String, val hits: List<SearchHit>)

data class SymbolResponse(
    val id: String,
    val name: String,
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
)

data class CodeSpanResponse(val id: String?, val file: String, val startLine: Int, val endLine: Int, val code: String)

data class ClassInfoResponse(val symbol: SymbolResponse, val members: List<SymbolResponse>)

/** One place [symbol] is used: a call from a function, or the name in a line of text. */
data class ReferenceHit(val file: String, val line: Int, val text: String, val from: String?, val kind: String)

data class ReferencesResponse(val symbol: SymbolResponse, val references: List<ReferenceHit>)

/** What [file] (or the folder) calls in other files, and what calls into it. */
data class FileUsagesResponse(val file: String, val uses: List<FlowEdge>, val usedBy: List<FlowEdge>)

data class DirEntry(val name: String, val path: String, val project: Boolean)

data class DirsResponse(val path: String, val parent: String?, val dirs: List<DirEntry>)

data class ProjectResponse(val path: String, val name: String, val openedAt: Long, val exists: Boolean)

data class ParseResponse(val language: String, val tree: String, val outline: List<SymbolResponse>)

data class TraceResponse(val token: String, val symbols: List<SymbolResponse>)

data class OccurrenceHit(val file: String, val line: Int, val text: String)

data class OriginHit(val file: String, val line: Int, val text: String, val symbol: String?, val score: Int)
