package app.routes

import com.altatix.workspace.SourceFiles
import java.nio.file.Path

/** The files Git sees changed in a project folder, relative to it. */
object AffectedFiles {
    /**
     * Changed against [base], or the working tree against HEAD when there is none, with the
     * untracked files; null when Git cannot answer (no repository, or no such base).
     */
    fun collect(workspace: Path, project: String, base: String?): List<String>? {
        val dir = workspace.resolve(project).normalize()
        val changed = SourceFiles.git(dir, "diff", "--name-only", "--relative", "--end-of-options", base ?: "HEAD") ?: return null
        val untracked = SourceFiles.git(dir, "ls-files", "--others", "--exclude-standard") ?: return null
        return (changed.lines() + untracked.lines()).filter { it.isNotBlank() }.distinct().sorted()
    }
}
