/*
 * Builds one JSON report by launching six section calls as concurrent async jobs in the caller's
 * scope, then awaiting each and placing its result in an ordered map for Json.write.
 */
package app.routes

import com.altatix.client.Json
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Collects every report section as a suspend call and renders the result as
 * one JSON document.
 */
internal class ReportJsonCollector(
    private val tools: FindBugsTools,
    private val path: Path,
    private val reviewSource: String?,
    private val reviewTarget: String?
) {

    suspend operator fun invoke(scope: CoroutineScope): String {
        // All six jobs start here, before any await, so the sections run concurrently and the
        // total wait is set by the slowest one.
        val knowledge = scope.async { KnownFactsCall(tools, path).runKnownFacts() }
        val changes = scope.async { ReviewChangesCall(tools, path, reviewSource, reviewTarget).runReview() }
        val requirements = scope.async { RequirementsCall(tools, path).runRequirements() }
        val tests = scope.async { TestFlowsCall(tools, path).runTestFlows() }
        val runners = scope.async { AppRunnersCall(tools, path).listAppRunners() }
        val hunt = scope.async { HuntCall(tools, path).runHunt() }

        // The review result is a pair that fills two entries, the change list and its note.
        val (changeList, changeNote) = changes.await()
        // The map keeps its insertion order in the output. The hunt entry is null when there is no
        // hunt result or its id is empty.
        return Json.write(
            linkedMapOf(
                "knowledge" to ResultFormatter.knowledgeToMap(knowledge.await()),
                "changes" to changeList,
                "changesNote" to changeNote,
                "requirements" to requirements.await(),
                "tests" to tests.await(),
                "runners" to runners.await(),
                "proposals" to tools.runner.proposals(),
                "hunt" to hunt.await()?.takeIf { it.id.isNotEmpty() }?.let(ResultFormatter::huntToMap)
            )
        )
    }
}
