package app.routes

import com.altatix.findbugs.knowledge.KnownFact
import java.nio.file.Path

/** Loads the known facts for the given path. */
class KnownFactsCall(private val tools: FindBugsTools, private val path: Path) {
    /**
     * No error mapping here; failures from the runner's listKnowledge reach the caller.
     */
    suspend fun runKnownFacts(): List<KnownFact> = tools.runner.listKnowledge(path)
}
