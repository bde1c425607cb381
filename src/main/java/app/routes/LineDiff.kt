package app.routes

import com.altatix.client.response.LineEditResponse
import com.github.difflib.DiffUtils

/** Line diffs of two texts, by java-diff-utils (Myers); lines count from 1. */
object LineDiff {
    fun diff(before: String, after: String): List<LineEditResponse> =
        DiffUtils.diff(linesOf(before), linesOf(after)).deltas.map {
            LineEditResponse(it.source.position + 1, it.source.size(), it.target.position + 1, it.target.size())
        }

    // An empty text has no lines, rather than one empty line.
    private fun linesOf(text: String): List<String> = if (text.isEmpty()) emptyList() else text.lines()
}
