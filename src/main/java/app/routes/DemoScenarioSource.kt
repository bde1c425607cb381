package app.routes

import com.altatix.testpilot.scenario.ApiEndpoint
import com.altatix.testpilot.scenario.AppPage
import java.util.concurrent.CancellationException

/**
 * The demo's [EndpointSource]: lists the endpoint, page and origin candidates fetched through
 * [SuggestionsFetcher] and reads the candidates' source files through [ReviewApi].
 */
class DemoScenarioSource(
    private val files: ReviewApi,
    private val api: SuggestionsFetcher
) : EndpointSource {

    /** The project root as a string, or null when there is none. */
    val root: String? get() = files.root()?.toString()

    /**
     * Candidates are fetched again on every call. A missing method counts as GET, and methods are
     * upper-cased, so "post" becomes "POST".
     */
    override suspend fun endpoints(): List<ApiEndpoint> =
        api.fetchCandidates().candidates.filter { it.kind == "endpoint" }.map { c ->
            ApiEndpoint(c.method?.uppercase() ?: "GET", c.path, c.file, c.line, c.framework)
        }

    /** The page candidates of the project. */
    suspend fun pages(): List<AppPage> =
        api.fetchCandidates().candidates.filter { it.kind == "page" }
            .map { AppPage(it.path, it.file, it.line, it.framework) }

    /** The project's origins, without trailing slashes. */
    suspend fun origins(): List<String> = api.fetchCandidates().origins.map { it.url.trimEnd('/') }

    /** Reads a project file as UTF-8 text; null when it is too large or can't be read. */
    suspend fun readSource(path: String): String? = try {
        val bytes = files.readFile(path)
        // The whole file is read before the size check; a file of exactly 400,000 bytes is still
        // returned.
        if (bytes.size <= MAX_FILE_BYTES) String(bytes, Charsets.UTF_8) else null
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch, so a cancelled coroutine stops
        // instead of being reported as an unreadable file.
        throw e
    } catch (_: Exception) {
        null
    }

    private companion object {
        /** Files larger than this are not read. */
        const val MAX_FILE_BYTES = 400_000
    }
}
