/*
 * Reads the JUnit-style test.xml files Bazel leaves under a project's bazel-testlogs and turns
 * each into one result with its label, file and summed counts. results walks the folder and parses
 * every report; report runs that on the IO pool, and reportFiles keeps the paths of the failing
 * reports. labels maps those paths back to Bazel target labels and is shared as a static helper.
 */
package app.routes

import com.altatix.client.response.BazelReportResponse
import com.altatix.client.response.BazelTestResult
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.w3c.dom.Element

/** The test results Bazel wrote under a workspace's bazel-testlogs, one test.xml per test target. */
class ReportService {
    suspend fun report(root: Path, project: String) = runInterruptible(Dispatchers.IO) { BazelReportResponse(results(root, project)) }

    /** The reports of the tests that failed last, so a run can run them again. */
    fun reportFiles(root: Path, project: String): List<String> = results(root, project).filterNot { it.passed }.map { it.file }

    private fun results(root: Path, project: String): List<BazelTestResult> {
        val logs = root.resolve(BazelService.projectPath(project)).resolve("bazel-testlogs")
        if (!Files.isDirectory(logs)) return emptyList()
        // bazel-testlogs links into Bazel's output folder.
        val reports = Files.walk(logs, FileVisitOption.FOLLOW_LINKS).use { walk -> walk.filter { it.endsWith("test.xml") }.toList() }
        return reports.mapNotNull { xml ->
            val file = "bazel-testlogs/" + logs.relativize(xml).joinToString("/")
            // A report that cannot be parsed is skipped rather than failing the whole listing.
            val suites = runCatching { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile()).getElementsByTagName("testsuite") }
                .getOrNull() ?: return@mapNotNull null
            // Counts are summed over every testsuite element; a missing or non-numeric attribute
            // counts as 0.
            fun sum(attr: String) = (0 until suites.length).sumOf { (suites.item(it) as Element).getAttribute(attr).toIntOrNull() ?: 0 }
            // A result passes when failures plus errors is 0, so a report with no tests at all
            // still passes.
            BazelTestResult(labels(listOf(file))[0], file, sum("tests"), sum("failures"), sum("errors"), sum("failures") + sum("errors") == 0)
        }.sortedBy { it.label }
    }

    companion object {
        /** The test labels of bazel-testlogs/<package>/<name>[/shard_i_of_n]/test.xml files. */
        fun labels(files: List<String>): List<String> = files.map { file ->
            val target = file.removePrefix("bazel-testlogs/").removeSuffix("/test.xml").replace(Regex("""/(shard|run)_\d+_of_\d+"""), "")
            "//${target.substringBeforeLast('/', "")}:${target.substringAfterLast('/')}"
        }.distinct()
    }
}
