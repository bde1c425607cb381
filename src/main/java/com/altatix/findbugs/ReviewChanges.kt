package com.altatix.findbugs

import com.altatix.workspace.SourceFiles
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The Git review range of a folder: the files a change touched and the lines it added or changed
 * (on the new side), from `git diff`.
 */
object ReviewChanges {
    /** The new side's lines [from] to [to], both included. */
    data class Lines(val from: Int, val to: Int)

    data class ChangedFile(val path: String, val status: String, val lines: List<Lines>)

    data class Changes(val root: String, val base: String, val head: String?, val files: List<ChangedFile>)

    /** Git's empty tree, the base of a repository that has no commit yet. */
    private const val EMPTY_TREE = "4b825dc642cb6eb9a060e54bf8d69288fbee4904"

    /**
     * Between [base] and [head] (from where they part), or without them the uncommitted changes
     * against HEAD, untracked files included.
     */
    suspend fun collect(folder: Path, base: String?, head: String?): Changes = runInterruptible(Dispatchers.IO) {
        val root = git(folder, "rev-parse", "--show-toplevel")?.trim()
            ?: throw IllegalArgumentException("$folder is not in a Git repository.")
        if (base != null && head != null) {
            val from = resolve(folder, base)
            val to = resolve(folder, head)
            return@runInterruptible Changes(root, from, to, parse(git(folder, "diff", "--unified=0", "$from...$to").orEmpty()))
        }
        val from = git(folder, "rev-parse", "--verify", "-q", "HEAD")?.trim() ?: EMPTY_TREE
        val tracked = parse(git(folder, "diff", "--unified=0", from).orEmpty())
        val untracked = git(folder, "ls-files", "--others", "--exclude-standard", "--full-name").orEmpty().lines()
            .filter { it.isNotBlank() }.map { path ->
                val count = runCatching { Files.readAllLines(Path.of(root, path)).size }.getOrDefault(0)
                ChangedFile(path, "added", if (count > 0) listOf(Lines(1, count)) else emptyList())
            }
        Changes(root, from, null, tracked + untracked)
    }

    private fun resolve(folder: Path, revision: String): String =
        git(folder, "rev-parse", "--verify", "-q", "$revision^{commit}")?.trim()
            ?: throw IllegalArgumentException("$revision names no commit.")

    private fun parse(diff: String): List<ChangedFile> {
        val files = mutableListOf<ChangedFile>()
        var path: String? = null
        var status = "modified"
        val lines = mutableListOf<Lines>()
        fun flush() { path?.let { files += ChangedFile(it, status, lines.toList()) }; lines.clear() }
        for (line in diff.lineSequence()) {
            when {
                line.startsWith("diff --git ") -> { flush(); path = line.substringAfter(" b/"); status = "modified" }
                line.startsWith("new file mode") -> status = "added"
                line.startsWith("deleted file mode") -> status = "deleted"
                line.startsWith("rename from") -> status = "renamed"
                line.startsWith("+++ b/") -> path = line.removePrefix("+++ b/")
                line.startsWith("@@ ") -> Regex("\\+(\\d+)(?:,(\\d+))?").find(line)?.destructured?.let { (start, count) ->
                    val size = count.ifEmpty { "1" }.toInt()
                    if (size > 0) lines += Lines(start.toInt(), start.toInt() + size - 1)
                }
            }
        }
        flush()
        return files
    }

    /** Git's output, or null when it fails (not a repository, unknown revision). */
    private fun git(folder: Path, vararg args: String): String? = SourceFiles.git(folder, "-c", "core.quotepath=off", *args)
}
