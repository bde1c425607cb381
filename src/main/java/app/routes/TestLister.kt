package app.routes

import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.run.CheckStatus
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** A saved test of the folder with its last run, when one is kept. */
data class TestFlow(val path: String, val last: LastRun? = null) {
    data class LastRun(val id: String?, val status: CheckStatus, val startedAt: Long?)
}

/** Lists the saved tests: the files under the folder's `.maestro` and `.playwright`. */
object TestLister {
    suspend fun list(folder: Path, runs: FindBugsRuns): List<TestFlow> {
        val files = runInterruptible(Dispatchers.IO) {
            listOf(".maestro", ".playwright").map(folder::resolve).filter(Files::isDirectory).flatMap { saved ->
                Files.walk(saved).use { walk -> walk.filter { it.isRegularFile() }.toList() }
            }.map { folder.relativize(it).toString().replace('\\', '/') }.sorted()
        }
        return files.map { path ->
            TestFlow(path, runs.lastRunOf(path)?.let { TestFlow.LastRun(it.id, it.status, it.startedAt) })
        }
    }
}

/** Where a test of a run stands, as the hunt's log names it. */
object RefLocator {
    fun locate(path: Path, ref: TestRef): String = when (ref) {
        is TestRef.Saved -> path.resolve(ref.path).normalize().toString()
        is TestRef.Project -> ref.files.joinToString(" ") { path.resolve(it).normalize().toString() }
        is TestRef.Draft -> "draft (${ref.source.lines().size} lines)"
    }
}
