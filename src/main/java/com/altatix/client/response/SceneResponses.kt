package com.altatix.client.response

// Scenes and walkthroughs of the open folder's code: diagrams of one function, its calls and values,
// and scenes of the whole folder (schema, history, infrastructure).

import com.altatix.client.fileview.ComposeService

/** A step of a function: start, end, action, call, return, decision or loop. Lines are 1-based. */
data class ActivityNode(val id: String, val title: String, val kind: String, val line: Int, val endLine: Int)

/** [kind] is flow, branch (labelled yes/no, repeat/done) or loop (back to the loop's head). */
data class ActivityEdge(val id: String, val from: String, val to: String, val label: String?, val kind: String)

data class ActivityDiagram(
    val symbolId: String,
    val label: String,
    val file: String,
    val nodes: List<ActivityNode>,
    val edges: List<ActivityEdge>,
    val notes: List<String>,
)

/** A diagram with the index build ([root], [snapshot]) it was drawn from. */
data class DiagramDocument(
    val id: String,
    val kind: String,
    val title: String,
    val evidence: String,
    val root: String,
    val snapshot: String,
    val diagram: Any,
)

/** A parameter of a function, with its declared type when the source gives one. */
data class WalkInput(val name: String, val type: String?)

data class WalkStructure(
    val symbol: FlowNode,
    val inputs: List<WalkInput>,
    val steps: List<ActivityNode>,
    val callers: List<FlowNode>,
    val callees: List<FlowNode>,
)

/** A line where the value is used; [into] is the function (and parameter) the line passes it to. */
data class JourneyStop(val symbolId: String, val name: String, val file: String, val line: Int, val text: String, val into: String?)

data class ValueJourney(val symbolId: String, val name: String, val stops: List<JourneyStop>)

/** A node the walk passed, the branch it took there, and the node's source lines. */
data class WalkStep(val node: ActivityNode, val branch: String?, val code: String)

/** [finished] when the walk reached the end; else it stopped at the decision [openDecision], which the inputs do not decide. */
data class WalkEvaluation(val symbolId: String, val steps: List<WalkStep>, val finished: Boolean, val openDecision: String?)

/** One server-sent event of a walkthrough: start, step, then done (or error). */
data class WalkEvent(
    val type: String,
    val symbolId: String? = null,
    val step: WalkStep? = null,
    val evaluation: WalkEvaluation? = null,
    val message: String? = null,
)

/** A call from participant [from] to [to], at [line] of the caller, [depth] calls below the start. */
data class SequenceMessage(val from: String, val to: String, val label: String, val line: Int, val depth: Int)

data class SequenceDiagram(
    val symbolId: String,
    val participants: List<String>,
    val messages: List<SequenceMessage>,
    val notes: List<String> = emptyList(),
)

/** A sequence diagram as Mermaid text. */
data class SequenceRender(val symbolId: String, val mermaid: String)

/** A function to start a diagram from: an entry point of the code. */
data class FlowEntry(val id: String, val label: String, val file: String, val line: Int)

/** A function's walkthrough structure with its source. */
data class FunctionScene(val structure: WalkStructure, val code: String)

data class SchemaColumn(val name: String, val type: String, val primaryKey: Boolean, val references: String?)

data class SchemaTable(val name: String, val file: String, val line: Int, val columns: List<SchemaColumn>)

/** Table [from]'s [column] refers to table [to]. */
data class SchemaLink(val from: String, val to: String, val column: String)

data class SchemaScene(val root: String, val tables: List<SchemaTable>, val links: List<SchemaLink>)

data class HistoryCommit(val sha: String, val author: String, val date: String, val message: String, val files: List<String>)

/** How many of the commits shown changed [file]. */
data class FileChurn(val file: String, val commits: Int)

data class HistoryScene(val root: String, val commits: List<HistoryCommit>, val files: List<FileChurn>)

/** A compose [service] and the compose [file] that declares it. */
data class InfraService(val file: String, val service: ComposeService)

/** The folder's infrastructure files (containers, compose, Kubernetes, Terraform, Procfile) and compose services. */
data class InfraScene(val root: String, val files: List<String>, val services: List<InfraService>)

/** A service with the indexed files under its build folder and their entry points. */
data class ServiceScene(val service: InfraService, val files: List<String>, val entries: List<FlowNode>)
