package app.routes

import com.altatix.client.Json
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import app.routes.ResultFormatter

/**
 * Collects every report section as a suspend call and renders the result as
 * one JSON document.
 */
internal class ReportJsonCollector(
    private val tools: FindBugsTools,
    private val path: Path,
    private val reviewSource: String,
    private val reviewTarget: String
) {

    suspend operator fun invoke(scope: CoroutineScope): String {
        // All six calls are started before any await, so they run concurrently; the map below only
        // waits on results.
        val knowledge = scope.async { KnownFactsCall(tools, path) }
        val changes = scope.async { ReviewChangesCall(reviewSource, reviewTarget, path) }
        val requirements = scope.async { RequirementsCall(tools, path) }
        val tests = scope.async { TestFlowsCall(tools, path) }
        val runners = scope.async { AppRunnersCall(tools, path) }
        val hunt = scope.async { HuntCall(tools, path) }

        // Awaited first because its pair splits into two entries, "changes" and "changesNote".
        val (changeList, changeNote) = changes.await()
        // linkedMapOf keeps insertion order, so the JSON keys appear in this order.
        return Json.write(
            linkedMapOf(
                "knowledge" to ResultFormatter.knowledgeToMap(knowledge.await()),
                "changes" to changeList,
                "changesNote" to changeNote,
                "requirements" to requirements.await(),
                "tests" to tests.await(),
                "runners" to runners.await(),
                "proposals" to tools.service().proposals(),
                "hunt" to hunt.await()?.takeIf { it.id.isNotEmpty() }?.let(ResultFormatter::huntToMap)
            )
        )
    }
}
