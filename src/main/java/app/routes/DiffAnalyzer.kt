package app.routes

import com.altatix.diff.model.DiffAnalysis
import com.altatix.diff.model.DiffCallerImpact
import com.altatix.diff.model.DiffChangedFunction
import com.altatix.impact.FileDiff
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.IndexedFile
import com.altatix.workspace.SourceParser

/** Maps a change to one file to the functions it touches and their callers, as [callerFetcher] gives them by function id. */
interface DiffAnalyzer {
    fun analyze(path: String, base: String, head: String, edits: String, callerFetcher: (String) -> List<DiffCallerImpact>): DiffAnalysis
}

/** Reads the functions of [head][analyze] with its grammar; their ids are the index's, so the engine finds their callers. */
class DefaultDiffAnalyzer : DiffAnalyzer {
    override fun analyze(path: String, base: String, head: String, edits: String, callerFetcher: (String) -> List<DiffCallerImpact>): DiffAnalysis {
        val parsed = GrammarRegistry.nameForFile(path)?.let { SourceParser.parse(it, head) }
            ?: return DiffAnalysis(path, emptyList(), emptyList())
        val diffs = if (edits.isNotBlank()) FileDiff.parse(edits).values else listOf(FileDiff(path).apply { touched += listOfNotNull(between(base, head)) })
        val changed = CodeIndex("", listOf(IndexedFile(path, head, parsed))).nodes
            .filter { node -> node.label.endsWith("()") && diffs.any { it.touches(node.startLine..node.endLine) } }
        val ids = changed.map { it.id }.toSet()
        // A caller of several changed functions is listed once, its blast radius the number it calls.
        val callers = changed.flatMap { callerFetcher(it.id) }.filter { it.nodeId !in ids }
            .groupBy { it.nodeId }.map { (_, hits) -> hits[0].copy(blastRadius = hits.size) }
        return DiffAnalysis(path, changed.map { DiffChangedFunction(it.id, it.label, it.owner, it.startLine, it.endLine) }, callers)
    }

    /** The new-side lines between the common start and end of the two texts; null when they are equal. */
    private fun between(base: String, head: String): IntRange? {
        if (base == head) return null
        val old = base.lines()
        val new = head.lines()
        val same = old.zip(new).takeWhile { (a, b) -> a == b }.size
        val sameEnd = old.asReversed().zip(new.asReversed()).takeWhile { (a, b) -> a == b }.size.coerceAtMost(minOf(old.size, new.size) - same)
        return same + 1..maxOf(same + 1, new.size - sameEnd)
    }
}
