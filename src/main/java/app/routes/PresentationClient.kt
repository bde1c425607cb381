/*
 * Turns two revisions of the open folder into a change bundle and renders it into the viewer page.
 * loadBundle runs interruptibly on the IO dispatcher: it resolves both revisions to commit ids
 * with git rev-parse, runs a zero-context git diff between them, and parses that text into one
 * record per file. Failures become ApiException answers: 409 when no folder is open, 400 for a
 * revision that names no commit or a diff that fails. PageRenderer.isValidTemplate checks for the
 * slot that render later replaces with the bundle's JSON.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.response.PresentationBundle
import com.altatix.client.response.PresentationDiff
import com.altatix.client.response.PresentationFile
import com.altatix.client.response.PresentationRef
import com.altatix.workspace.SourceFiles
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The change page's contents, from `git diff` of two commits of the open folder. */
class PresentationClient(private val root: () -> Path?) {
    suspend fun loadBundle(base: String, head: String): PresentationBundle = runInterruptible(Dispatchers.IO) {
        val folder = root() ?: throw ApiException("NO_FOLDER", "Open a folder first: the change page reads its Git history.", 409)
        // Both revisions are resolved before the diff, so a bad name is reported on its own, and
        // the bundle holds full commit ids next to the names given.
        val from = commit(folder, base)
        val to = commit(folder, head)
        // quotepath=off keeps non-ASCII paths unescaped, --no-ext-diff keeps git's own format, and
        // --unified=0 leaves only changed lines, with no context lines.
        val diff = SourceFiles.git(folder, "-c", "core.quotepath=off", "diff", "--no-color", "--no-ext-diff", "--unified=0", from, to)
            ?: throw ApiException("BAD_RANGE", "git diff $base $head failed.", 400)
        PresentationBundle(folder.fileName?.toString() ?: "repository", PresentationRef(from, base), PresentationRef(to, head), files(diff))
    }

    /**
     * The "^{commit}" suffix peels a tag down to its commit, and --verify -q makes the lookup fail
     * quietly; a null result is reported as BAD_RANGE.
     */
    private fun commit(folder: Path, revision: String): String =
        SourceFiles.git(folder, "rev-parse", "--verify", "-q", "$revision^{commit}")?.trim()
            ?: throw ApiException("BAD_RANGE", "$revision names no commit.", 400)

    /** Each file of a zero-context diff with its removed and added lines. */
    private fun files(diff: String): List<PresentationFile> {
        val files = mutableListOf<PresentationFile>()
        var path: String? = null
        var status = "modified"
        var binary = false
        val removed = StringBuilder()
        val added = StringBuilder()
        // Emits the pending file, if any, and resets the buffers and the binary flag. Before the
        // first header, path is null, so nothing is emitted.
        fun flush() {
            path?.let { files += PresentationFile(it, status, if (binary) null else PresentationDiff(removed.toString(), added.toString())) }
            removed.clear()
            added.clear()
            binary = false
        }
        for (line in diff.lineSequence()) {
            when {
                // The path is taken after " b/", so a rename records its new name: "diff --git
                // a/x.kt b/y.kt" gives "y.kt".
                line.startsWith("diff --git ") -> { flush(); path = line.substringAfter(" b/"); status = "modified" }
                line.startsWith("new file mode") -> status = "added"
                line.startsWith("deleted file mode") -> status = "deleted"
                line.startsWith("rename from") -> status = "renamed"
                line.startsWith("Binary files ") -> binary = true
                // The "--- a/…" and "+++ b/…" header lines must be skipped before the "-" and "+"
                // branches, or they would be counted as content. Hunk "@@" lines match no branch
                // and are ignored.
                line.startsWith("--- ") || line.startsWith("+++ ") -> Unit
                line.startsWith("-") -> removed.append(line.drop(1)).append('\n')
                line.startsWith("+") -> added.append(line.drop(1)).append('\n')
            }
        }
        // The last file has no following header to flush it.
        flush()
        return files
    }
}

/** Puts a change page's bundle into the viewer page (`present.html`), where its script reads it. */
object PageRenderer {
    private const val SLOT = "<!-- presentation-bundle -->"

    fun isValidTemplate(page: String): Boolean = SLOT in page

    /** The page with the bundle as JSON in a script element; `</` is escaped so the JSON cannot end it. */
    fun render(page: String, bundle: PresentationBundle): String =
        page.replace(SLOT, "<script id=\"bundle\" type=\"application/json\">${Json.write(bundle).replace("</", "<\\/")}</script>")
}
