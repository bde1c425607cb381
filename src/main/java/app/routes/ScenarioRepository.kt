package app.routes

import com.altatix.client.Json
import com.altatix.client.response.TestProjectResponse
import com.altatix.testpilot.scenario.ApiEndpoint
import java.util.concurrent.CancellationException

/**
 * Gathers scenario inputs from the project's sources. [summarizeApiDocs], [getEndpoints], [searchCode]
 * and [getRunLogLines] return a fallback instead of throwing when a source fails, so a broken source
 * just contributes nothing. Cancellation is re-thrown.
 */
class ScenarioRepository(
    private val project: TestProjectResponse,
    private val projectApi: ProjectApi,
    private val docsSummarizer: DocsSummarizer,
    private val endpointSource: EndpointSource,
    private val codeSearchApi: ReviewApi,
    private val runOutputApi: RunRepository,
) : ScenarioSource {

    override suspend fun summarizeApiDocs(): String? = runSafely {
        val setup = projectApi.fetchSetup(project.id)
        Json.write(docsSummarizer.summarize(setup.apiDocs))
    }

    override suspend fun getEndpoints(): List<ApiEndpoint> {
        val foundEndpoints = runSafely { endpointSource.findEndpoints() } ?: emptyList()
        val contract = runSafely { projectApi.fetchContract(project.id) }
        // If the contract fetch fails, the discovered endpoints are returned alone.
        return contract?.with(foundEndpoints) ?: foundEndpoints
    }

    override suspend fun searchCode(ln: String): List<String> = runSafely {
        // Example: symbol "foo" with no kind gives "a.kt:3-9 foo". With neither, it gives
        // "a.kt:3-9".
        codeSearchApi.search(ln, 12).hits.map { h ->
            val ann = listOfNotNull(h.symbol, h.kind).joinToString(" ", prefix = " ").trimEnd()
            "${h.file}:${h.startLine}-${h.endLine}$ann"
        }
    } ?: emptyList()

    override suspend fun getRunLogLines(start: Long, end: Long): List<String> = runSafely {
        // Keeps runs that overlap the window. A run with no end is treated as still going, so a
        // run started at 100 matches a window of 150..200.
        val runs = runOutputApi.runs().value.filter {
            it.root == project.root && (it.endedAt ?: Long.MAX_VALUE) >= start && it.startedAt <= end
        }
        runs.flatMap { run ->
            // Page through all of a run's output, not just the first page.
            buildList {
                var cursor = 0L
                while (true) {
                    val page = runOutputApi.fetchRunOutput(run.id, cursor)
                    page.events.forEach { event ->
                        if (event.at in start..end && event.text.isNotEmpty()) {
                            // Each non-blank line of an event becomes its own entry, such as
                            // "[build stderr] boom".
                            event.text.lineSequence()
                                .filter(String::isNotBlank)
                                .forEach { line ->
                                    val where = if (event.stream == "stderr") " stderr" else ""
                                    add("[${run.name}$where] $line")
                                }
                        }
                    }
                    // Stop at the end of the stream, when the cursor stops advancing, or once the
                    // page has gone past `end`.
                    if (page.next <= cursor || page.next >= page.end) break
                    // If the page's last event is already after `end`, further pages are not
                    // fetched.
                    if (page.events.lastOrNull()?.let { it.at > end } == true) break
                    cursor = page.next
                }
            }
        }
    } ?: emptyList()

    // Runs the block, returning null on any failure except cancellation.
    private suspend fun <T> runSafely(block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation has to propagate so the coroutine actually stops; without this clause
            // the catch below would swallow it as an ordinary failure.
            throw e
        } catch (e: Exception) {
            null
        }
}
