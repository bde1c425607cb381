package com.altatix.client.response

// What the code map answers. [revision] is the index snapshot the answer was computed from.

/** A folder ("module" level) or a file ("file" level) with what the index found in it. */
data class MapNode(val id: String, val files: Int, val functions: Int, val types: Int)

/** [calls] calls go from a function in [from] to one in [to]. */
data class MapLink(val from: String, val to: String, val calls: Int)

data class CodeMapResponse(val level: String, val scope: String, val revision: String, val nodes: List<MapNode>, val links: List<MapLink>, val truncated: Boolean)

/** A file's functions and types, with the calls leaving them ([uses]) and reaching them ([usedBy]). */
data class CodeMapFile(val path: String, val functions: List<FlowNode>, val uses: List<FlowEdge>, val usedBy: List<FlowEdge>)

/** What a file or folder is; [section] says which lists are filled. */
data class Inspection(
    val path: String,
    val folder: Boolean,
    val section: String,
    val files: List<String>,
    val symbols: List<FlowNode>,
    val callers: List<FlowEdge>,
    val callees: List<FlowEdge>,
    val summary: String?,
)

data class CallPath(val from: String, val to: String, val found: Boolean, val nodes: List<FlowNode>, val edges: List<FlowEdge>)

/** A node reached [depth] calls away from where a walk began, through [via] (null at the start). */
data class MapStep(val node: FlowNode, val depth: Int, val via: String?)

data class TourResponse(val entries: List<FlowNode>, val stops: List<MapStep>)

/** Where to begin reading: the entry points and the files most of the code calls into. */
data class StartResponse(val state: String, val revision: String, val entries: List<FlowNode>, val keyFiles: List<MapNode>)

data class OverviewResponse(
    val root: String,
    val revision: String,
    val files: Int,
    val functions: Int,
    val types: Int,
    val calls: Int,
    val modules: List<MapNode>,
    val guides: List<String>,
    val brand: Brand = Brand(null),
)

/** What the repository says of itself: its website (`homepage` in package.json or pyproject.toml), when it names one. */
data class Brand(val website: String?)

/** A name ending shared by several types (e.g. `…Service`), with some of them. */
data class NamePattern(val suffix: String, val count: Int, val examples: List<String>)

/** [name] is git's `Name <email>`. */
data class Author(val name: String, val commits: Int)

/** [apps] maps each top-level folder to the author with the most commits touching it. */
data class PeopleResponse(val authors: List<Author>, val apps: Map<String, String>)

/** A health finding; [id] is stable across runs so rulings stay attached. */
data class HealthFinding(val id: String, val kind: String, val message: String, val nodes: List<String>, val ruling: HealthRuling?)

data class HealthRuling(val verdict: String, val note: String)

data class HealthInput(val id: String, val text: String, val at: Long)

data class HealthResponse(val revision: String, val findings: List<HealthFinding>, val inputs: List<HealthInput>)

/** An AI job's state (idle, running, done, stopped or failed) and its text once done. */
data class AiText(val state: String, val text: String?)

data class KnowledgeEntry(val id: String, val module: String, val text: String, val hidden: Boolean)

data class KnowledgeResponse(val state: String, val entries: List<KnowledgeEntry>)

/** Folders joined by calls: [name] is the largest one. */
data class Domain(val name: String, val modules: List<String>, val functions: Int)

/** What calls [targets], directly (depth 1) or through others. */
data class ImpactResponse(val symbol: String, val targets: List<FlowNode>, val callers: List<MapStep>, val files: List<String>)

/** The code map's range answer; [RangeImpactResponse] is the impact routes'. */
data class CodemapRangeImpact(val base: String?, val head: String?, val files: List<String>, val changed: List<FlowNode>, val impacted: List<MapStep>)
