/*
 * Implements DemoFacade mostly by delegation: job, script, step-shape, session and replay calls go
 * to the DemoClient, and path checks and candidate building go to the CandidateFilter. Optional
 * collaborators fall back quietly when absent: updates do nothing, runner lookup returns an empty
 * list, and only a recording load fails, with status 503. pathSupplier is called again on each
 * use, so the recordings path and runner root are read fresh every time.
 */
package app.routes

import com.altatix.client.request.DemoScript
import com.altatix.client.request.DemoWording
import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoRunner
import com.altatix.demo.chrome.ChromeFlows
import java.nio.file.Path

/**
 * [DemoFacade] backed by a [DemoClient], with optional recordings, runner
 * lookup and suggestions.
 */
class SessionFacade(
    private val backend: DemoClient,
    private val flows: ChromeFlows? = null,
    private val matcher: CandidateFilter = CandidateFilter(),
    private val store: RunSuggestionService? = null,
    private val pathSupplier: () -> Path? = { null },
    /** Refreshes the suggestions; without it, updates are ignored. */
    private val suggester: SuggestionsFetcher? = null
) : DemoFacade {

    /** Publishes updated suggestions; does nothing without a [suggester]. */
    override suspend fun updateSuggestions(items: List<Map<String, Any?>>, summary: String) {
        suggester?.publishSuggestions(items, summary)
    }

    // Keeps both key levels and replaces each inner value with its `means` field, e.g. a step
    // whose "x" entry has means "m" comes out as "x" to "m".
    override fun getStepMeans(): Map<String, Map<String, String>> =
        backend.stepShapes().mapValues { byStep ->
            byStep.value.mapValues { it.value.means }
        }

    override fun listScriptNames(script: DemoScript): List<String> = backend.scriptNames(script)

    override fun isAllowed(relativePath: String): Boolean = matcher.includes(relativePath)

    override fun findCandidates(
        files: List<Pair<String, String>>,
        truncated: Boolean
    ): DemoCandidatesResponse = matcher.candidates(files, truncated)

    override fun getRecordingsPath(): String? = pathSupplier()?.toString()

    override fun getSessionId(): String = backend.sessionId()

    override suspend fun fetchJob(jobId: String): DemoJobResponse = backend.job(jobId)

    override suspend fun loadRecording(recordingId: String): DemoJobResponse {
        // The local copy lets the nullable constructor property be smart-cast to non-null after
        // the elvis check.
        val flows = flows
            ?: throw DemoException(503, "Recordings are not kept here.")
        val recorded: ChromeFlows.Recorded = flows.recorded(recordingId)
        // The recording is looked up through flows and then replayed by the backend, which yields
        // a job response.
        return backend.replay(recorded)
    }

    override suspend fun startJob(name: String, wording: DemoWording): DemoJobResponse =
        backend.start(name, wording)

    override suspend fun listRunners(): List<DemoRunner> {
        // The root is resolved before the store is consulted, so a missing path or a missing store
        // gives the same empty result.
        val root = pathSupplier() ?: return emptyList()
        return store?.findDemoRunners(root) ?: emptyList()
    }
}
