package com.altatix.impact

import app.routes.CallChainFetcher
import app.routes.CodemapService
import app.routes.HttpStatusException
import com.altatix.boundary.BoundaryManager
import com.altatix.client.response.FlowNode
import com.altatix.client.response.MapStep
import com.altatix.reachability.EntryKind
import com.altatix.reachability.ReachSymbol
import com.altatix.workspace.SourceFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** A changed symbol or a caller of one, [hops] calls from it; [viaBoundary] when the calls leave a module. */
data class ImpactSymbol(val id: String, val name: String, val qualified: String, val file: String, val line: Int, val hops: Int, val viaBoundary: Boolean)

/** A route, job or test among the changed symbols and their callers; [via] leads from it to the change. */
data class ReachedEntry(
    val id: String, val name: String, val qualified: String, val kind: EntryKind, val why: String,
    val file: String, val line: Int, val hops: Int, val via: List<String>, val viaBoundary: Boolean,
)

data class ImpactResult(val seeds: List<ImpactSymbol>, val callers: List<ImpactSymbol>, val routes: List<ReachedEntry>, val jobs: List<ReachedEntry>, val tests: List<ReachedEntry>)

data class RangeImpact(val base: String, val head: String, val changedFiles: List<String>, val impact: ImpactResult, val fileDiffs: Map<String, FileDiff>)

/** The callers of a symbol, or of the functions a commit range changes, and the routes, jobs and tests among them; the walk is the code map's. */
class ImpactManager(private val workspace: CallChainFetcher, private val codemap: CodemapService) {

    /** Null when no function has that id or name. */
    suspend fun symbolImpact(id: String): ImpactResult? {
        val found = codemap.impact(id) ?: return null
        return result(found.targets, found.callers)
    }

    /** The functions `git diff` finds changed from [base] to [head] (or the [WORKTREE]); null when git cannot compare them. */
    suspend fun rangeImpact(base: String, head: String): RangeImpact? {
        val root = workspace.root() ?: throw HttpStatusException(409, "Open a folder first.")
        val range = if (head == WORKTREE) arrayOf(base) else arrayOf(base, head)
        val text = runInterruptible(Dispatchers.IO) { SourceFiles.git(root, "diff", "-U0", "--no-color", "--no-ext-diff", *range, "--") } ?: return null
        val diffs = FileDiff.parse(text)
        // Whitespace, comments and renames change no behaviour: their lines seed nothing.
        val changes = diffs.values.filterNot { it.classify().foldable }
        val nodes = workspace.graph().nodes
        // Lines of a committed head are those of its revision; the callers are the working tree's.
        val changedIds = if (head == WORKTREE) {
            nodes.filter { node -> node.label.endsWith("()") && changes.any { it.path == node.file && it.touches(node.startLine..node.endLine) } }.map { it.id }
        } else {
            workspace.withRevision(head) { view ->
                changes.flatMap { diff -> view.outline(diff.path).filter { it.callable && diff.touches(it.startLine..it.endLine) } }.map { it.id }
            }
        }.toSet()
        val seeds = nodes.filter { it.id in changedIds }
        return RangeImpact(base, head, diffs.keys.toList(), result(seeds, if (seeds.isEmpty()) emptyList() else codemap.callersOf(seeds)), diffs)
    }

    private suspend fun result(targets: List<FlowNode>, steps: List<MapStep>): ImpactResult {
        val byId = (targets + steps.map { it.node }).associateBy { it.id }
        val toward = steps.associate { it.node.id to it.via }
        // The ids from a caller down to the changed symbol it reaches.
        fun chain(id: String) = generateSequence(id) { toward[it] }.toList()
        fun crosses(id: String) = chain(id).zipWithNext().any { (a, b) -> BoundaryManager.crossing(byId.getValue(a).file, byId.getValue(b).file) != null }
        fun symbol(node: FlowNode, hops: Int) = ReachSymbol.of(node).let { ImpactSymbol(it.id, it.name, it.qualified, node.file, node.startLine, hops, crosses(node.id)) }
        val entries = (targets.map { it to 0 } + steps.map { it.node to it.depth }).mapNotNull { (node, hops) ->
            val (kind, why) = EntryKind.of(workspace, node) ?: return@mapNotNull null
            val s = symbol(node, hops)
            ReachedEntry(s.id, s.name, s.qualified, kind, why, s.file, s.line, hops, chain(node.id), s.viaBoundary)
        }
        val of = entries.groupBy { it.kind }
        return ImpactResult(targets.map { symbol(it, 0) }, steps.map { symbol(it.node, it.depth) }, of[EntryKind.ROUTE].orEmpty(), of[EntryKind.JOB].orEmpty(), of[EntryKind.TEST].orEmpty())
    }

    companion object {
        /** The head that stands for the working tree. */
        const val WORKTREE = "WORKTREE"
    }
}
