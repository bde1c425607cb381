package app.routes

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.hunt.HuntLine
import com.altatix.findbugs.issue.BugIssue
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.type.TypeReference

/**
 * The hunt of each folder under `<dir>/hunts`: the plan the agent wrote, the lines it skipped and
 * the log of runs and facts; each line's state is worked out from the log when the hunt is read.
 */
class HuntStore(private val dir: Path) {
    /** The hunt as it is kept on disk. */
    private data class Kept(
        val id: String,
        val plan: List<Check> = emptyList(),
        val skipped: Map<String, String> = emptyMap(),
        val rewritten: Map<String, Int> = emptyMap(),
        val log: List<HuntEntry> = emptyList(),
    )

    /** The folder's hunt, or null before any plan. */
    suspend fun load(folder: Path): Hunt? = runInterruptible(Dispatchers.IO) { read(folder)?.let { toHunt(folder, it) } }

    /** Starts the hunt on the first plan; later plans replace lines by id and add new ones. */
    suspend fun planHunt(folder: Path, checks: List<Check>): Hunt = update(folder) { kept ->
        val hunt = kept ?: Kept(UUID.randomUUID().toString().take(8))
        val byId = hunt.plan.associateBy { it.id }
        val rewritten = hunt.rewritten.toMutableMap()
        checks.forEach { check ->
            val before = byId[check.id]
            if (before != null && before.change != check.change) rewritten.merge(check.id, 1, Int::plus)
        }
        val given = checks.associateBy { it.id }
        hunt.copy(
            plan = hunt.plan.map { given[it.id] ?: it } + checks.filter { it.id !in byId },
            rewritten = rewritten,
        )
    }

    suspend fun skipCheck(folder: Path, line: String, why: String): Hunt = update(folder) { kept ->
        if (kept == null || kept.plan.none { it.id == line }) {
            throw FindBugsException(404, "The plan has no line $line. Record the plan with `plan` first.")
        }
        kept.copy(skipped = kept.skipped + (line to why))
    }

    suspend fun append(folder: Path, entry: HuntEntry) {
        update(folder) { kept -> kept?.copy(log = kept.log + entry) ?: return@update null }
    }

    private suspend fun update(folder: Path, change: (Kept?) -> Kept?): Hunt = runInterruptible(Dispatchers.IO) {
        val kept = change(read(folder)) ?: return@runInterruptible Hunt("")
        FindBugsFiles.write(file(folder), kept)
        toHunt(folder, kept)
    }

    private fun toHunt(folder: Path, kept: Kept): Hunt {
        val runs = kept.log.filterIsInstance<HuntEntry.Ran>()
        val issues = FindBugsFiles.read(
            dir.resolve("issues").resolve("${FindBugsFiles.folderKey(folder)}.json"),
            object : TypeReference<List<BugIssue>>() {},
        ).orEmpty()
        val lines = kept.plan.map { check ->
            val ran = runs.filter { check.id in it.lineIds() }
            val runIds = ran.mapNotNull { it.runId }
            HuntLine(
                check = check,
                state = ran.lastOrNull()?.status?.name ?: if (check.id in kept.skipped) "SKIPPED" else "PLANNED",
                runs = runIds,
                skipped = kept.skipped[check.id],
                issues = issues.filter { it.report.run in runIds }.map { it.id },
                rewritten = kept.rewritten[check.id] ?: 0,
            )
        }
        return Hunt(kept.id, kept.plan, lines)
    }

    private fun read(folder: Path): Kept? = FindBugsFiles.read(file(folder), object : TypeReference<Kept>() {})

    private fun file(folder: Path): Path = dir.resolve("hunts").resolve("${FindBugsFiles.folderKey(folder)}.json")
}
