/*
 * Files a bug issue for a folder. The report needs a title and an existing run. The issue gets a
 * short random id, the current time and that run's pictures, then is appended to the folder's JSON
 * list under issues.
 */
package app.routes

import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.issue.IssueReport
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.type.TypeReference

/** Files the bugs a run proved, under `<dir>/issues`, each with the pictures of its run. */
class IssueFiler(private val dir: Path, private val runs: FindBugsRuns) {
    suspend fun file(folder: Path, report: IssueReport): BugIssue {
        if (report.title.isBlank()) throw FindBugsException(400, "An issue needs its title.")
        val run = runs.readRun(report.run) ?: throw FindBugsException(
            404,
            "No run has the id ${report.run}: an issue names the run that shows the bug.",
        )
        // The id is the first 8 characters of a random UUID.
        val issue = BugIssue(UUID.randomUUID().toString().take(8), report, System.currentTimeMillis(), run.pictures)
        runInterruptible(Dispatchers.IO) {
            val file = dir.resolve("issues").resolve("${FindBugsFiles.folderKey(folder)}.json")
            // A null read counts as no issues yet. The whole list is written back with the new
            // issue last.
            val issues = FindBugsFiles.read(file, object : TypeReference<List<BugIssue>>() {}).orEmpty()
            FindBugsFiles.write(file, issues + issue)
        }
        return issue
    }
}
