package app.routes

import com.github.difflib.DiffUtils

/** Line diffs of two texts, by java-diff-utils (Myers). */
object LineDiff {
    /** [baseLines] lines from line [baseStart] became [headLines] lines from [headStart]; lines count from 1. */
    data class Edit(val baseStart: Int, val baseLines: Int, val headStart: Int, val headLines: Int)

    fun diff(before: String, after: String): List<Edit> =
        DiffUtils.diff(linesOf(before), linesOf(after)).deltas.map {
            Edit(it.source.position + 1, it.source.size(), it.target.position + 1, it.target.size())
        }

    // An empty text has no lines, rather than one empty line.
    private fun linesOf(text: String): List<String> = if (text.isEmpty()) emptyList() else text.lines()
}
