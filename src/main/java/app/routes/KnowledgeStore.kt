package app.routes

import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.KnownFact
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.type.TypeReference

/** The facts learned about each folder's app, under `<dir>/knowledge`, keyed by the fact's key. */
class KnowledgeStore(private val dir: Path, private val runs: FindBugsRuns) {

    /** Every fact with whether the run it names is still kept. */
    suspend fun loadKnown(folder: Path): List<KnownFact> = read(folder).map { fact ->
        val state = when {
            fact.run == null -> "TOLD"
            runs.readRun(fact.run) != null -> "PROVEN"
            else -> "STALE"
        }
        KnownFact(fact, state, fact.updatedAt)
    }

    /**
     * Adds new keys at revision 1; a known key whose content changed takes the new content and the
     * next revision, keeping when it was first learned.
     */
    suspend fun record(folder: Path, facts: List<Fact>): List<KnownFact> {
        val now = System.currentTimeMillis()
        val known = read(folder).associateBy { it.key }.toMutableMap()
        facts.forEach { fact ->
            val before = known[fact.key]
            known[fact.key] = when {
                before == null -> fact.copy(createdAt = now, updatedAt = now, revision = 1)
                listOf(before.kind, before.fact, before.steps, before.run) ==
                    listOf(fact.kind, fact.fact, fact.steps, fact.run) -> before
                else -> fact.copy(createdAt = before.createdAt, updatedAt = now, revision = before.revision + 1)
            }
        }
        write(folder, known.values.toList())
        return loadKnown(folder)
    }

    suspend fun forgetKnowledge(folder: Path, key: String): Boolean {
        val facts = read(folder)
        val kept = facts.filter { it.key != key }
        if (kept.size == facts.size) return false
        write(folder, kept)
        return true
    }

    private suspend fun read(folder: Path): List<Fact> = runInterruptible(Dispatchers.IO) {
        FindBugsFiles.read(file(folder), object : TypeReference<List<Fact>>() {}).orEmpty()
    }

    private suspend fun write(folder: Path, facts: List<Fact>) = runInterruptible(Dispatchers.IO) {
        FindBugsFiles.write(file(folder), facts)
    }

    private fun file(folder: Path): Path = dir.resolve("knowledge").resolve("${FindBugsFiles.folderKey(folder)}.json")
}
