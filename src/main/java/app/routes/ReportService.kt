package app.routes

import com.altatix.client.response.BazelReportResponse
import com.altatix.client.response.BazelTestResult
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.w3c.dom.Element

/** The test results Bazel wrote under a workspace's bazel-testlogs (one test.xml per test target). */
class ReportService {
    suspend fun report(root: Path, project: String): BazelReportResponse =
        runInterruptible(Dispatchers.IO) { BazelReportResponse(results(root, project)) }

    /** The reports of the tests that failed last time, so a run can run those again. */
    fun reportFiles(root: Path, project: String): List<String> = results(root, project).filterNot { it.passed }.map { it.file }

    private fun results(root: Path, project: String): List<BazelTestResult> {
        val dir = root.resolve(BazelService.projectPath(project)).normalize()
        val logs = dir.resolve("bazel-testlogs")
        if (!Files.isDirectory(logs)) return emptyList()
        // bazel-testlogs is a link into Bazel's output folder.
        val reports = Files.walk(logs, FileVisitOption.FOLLOW_LINKS).use { walk -> walk.filter { it.name == "test.xml" }.toList() }
        return reports.mapNotNull { xml ->
            val file = "bazel-testlogs/" + logs.relativize(xml).joinToString("/")
            val suites = runCatching {
                val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile())
                doc.getElementsByTagName("testsuite").let { list -> (0 until list.length).map { list.item(it) as Element } }
            }.getOrNull() ?: return@mapNotNull null
            fun sum(attr: String) = suites.sumOf { it.getAttribute(attr).toIntOrNull() ?: 0 }
            BazelTestResult(labels(listOf(file)).single(), file, sum("tests"), sum("failures"), sum("errors"), sum("failures") + sum("errors") == 0)
        }.sortedBy { it.label }
    }

    companion object {
        private val shard = Regex("""/(shard|run)_\d+_of_\d+""")

        /** The test labels of bazel-testlogs/<package>/<name>/test.xml report files. */
        fun labels(files: List<String>): List<String> = files.map { file ->
            val target = file.removePrefix("bazel-testlogs/").removeSuffix("/test.xml").replace(shard, "")
            "//${target.substringBeforeLast('/', "")}:${target.substringAfterLast('/')}"
        }.distinct()
    }
}
