package com.altatix.impact

enum class ChangeKind(val id: String) {
    ADDED("added"), DELETED("deleted"), FORMATTING("formatting"), CODE("code")
}

/** What a file's change amounts to; [foldable] when a reviewer may skip it. */
data class ChangeClass(val kind: ChangeKind, val label: String, val foldable: Boolean)

/** One file of a unified diff: the new-side lines its hunks touch and the lines added and removed. */
class FileDiff(val path: String) {
    var kind: ChangeKind? = null
    val touched = mutableListOf<IntRange>()
    val added = mutableListOf<String>()
    val removed = mutableListOf<String>()

    fun touches(lines: IntRange): Boolean = touched.any { it.first <= lines.last && lines.first <= it.last }

    fun classify(): ChangeClass = when {
        kind == ChangeKind.ADDED -> ChangeClass(ChangeKind.ADDED, "New file", false)
        kind == ChangeKind.DELETED -> ChangeClass(ChangeKind.DELETED, "Deleted", false)
        squash(added) == squash(removed) -> ChangeClass(ChangeKind.FORMATTING, "Only whitespace", true)
        else -> ChangeClass(ChangeKind.CODE, "+${added.size} −${removed.size} lines", false)
    }

    companion object {
        private val hunk = Regex("""^@@ -\d+(?:,\d+)? \+(\d+)(?:,(\d+))? @@""")

        private fun squash(lines: List<String>) = lines.joinToString("").filterNot { it.isWhitespace() }

        /** The files of a unified diff by new path; hunks with no `diff --git` header (one file's diff) go under "". */
        fun parse(text: String): Map<String, FileDiff> {
            val files = LinkedHashMap<String, FileDiff>()
            var current: FileDiff? = null
            var inHunk = false
            // The new-side line the hunk's next line stands at; whether the hunk has had no lines yet.
            var at = 0
            var bare = false
            for (line in text.lines()) {
                val file = current
                when {
                    line.startsWith("diff --git ") -> {
                        current = FileDiff(line.substringAfterLast(" b/")).also { files[it.path] = it }
                        inHunk = false
                    }
                    line.startsWith("@@") -> hunk.find(line)?.let { m ->
                        val start = m.groupValues[1].toInt()
                        val count = m.groupValues[2].ifEmpty { "1" }.toInt()
                        // A header alone (edits given as headers) touches its span; a hunk's lines, the lines added and, where lines were
                        // removed, the line now in their place (for a pure deletion, count 0, the line they stood after).
                        (file ?: FileDiff("").also { files[""] = it; current = it }).touched += start..start + maxOf(count, 1) - 1
                        at = start
                        bare = true
                        inHunk = true
                    }
                    file == null -> {}
                    inHunk && (line.startsWith("+") || line.startsWith("-") || line.startsWith(" ")) -> {
                        if (bare) file.touched.removeAt(file.touched.lastIndex)
                        bare = false
                        when (line[0]) {
                            '+' -> { file.added += line.substring(1); file.touched += at..at; at++ }
                            '-' -> { file.removed += line.substring(1); file.touched += at..at }
                            else -> at++
                        }
                    }
                    line.startsWith("new file mode") -> file.kind = ChangeKind.ADDED
                    line.startsWith("deleted file mode") -> file.kind = ChangeKind.DELETED
                }
            }
            return files
        }
    }
}
