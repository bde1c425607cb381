package app.routes

import com.altatix.client.response.DemoCandidatesResponse
import com.altatix.client.response.DemoSuggestionsResponse
import com.altatix.demo.discover.DemoSuggestions
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Builds suggestions from the files in scope ([fetchCandidates]) through
 * [DemoSuggestions], and can publish them.
 */
class SuggestionsFetcher(
    private val pathProvider: CallChainFetcher,
    private val suggestionsService: DemoSuggestions,
    private val matcher: CandidateFilter = CandidateFilter()
) {

    /** Build suggestions without posting them. `null` when there is no root. */
    suspend fun fetchSuggestions(): DemoSuggestionsResponse? {
        val root: Path = pathProvider.root() ?: return null
        val candidates = fetchCandidates()
        return suggestionsService.suggest(root, candidates)
    }

    /** Builds suggestions with the given items and summary and publishes them. Skipped when there is no root. */
    suspend fun publishSuggestions(items: List<Map<String, Any?>>, summary: String) {
        val root: Path = pathProvider.root() ?: return
        val candidates = fetchCandidates()
        suggestionsService.publish(root, candidates, items, summary)
    }

    /** Reads the allowed files, at most [MAX_FILES] of them and each at most [MAX_FILE_BYTES]. */
    suspend fun fetchCandidates(): DemoCandidatesResponse {
        val tree = pathProvider.tree()
        val included = tree.files.filter { matcher.includes(it) }

        // The cap applies before reading, so at most 3,000 files are read. Oversized or unreadable
        // ones are then dropped, so fewer may remain.
        val files = included.take(MAX_FILES).mapNotNull { path ->
            try {
                val bytes = pathProvider.readFile(path)
                // Limit is inclusive: 400,000 bytes is kept, 400,001 dropped. Kotlin decodes the
                // bytes as UTF-8.
                if (bytes.size <= MAX_FILE_BYTES) path to String(bytes) else null
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null  // unreadable, skip
            }
        }

        // Reflects only the file-count cap; files dropped for size or read errors do not set it.
        val truncated = included.size > MAX_FILES
        return matcher.candidates(files, truncated)
    }

    private companion object {
        const val MAX_FILES = 3_000

        const val MAX_FILE_BYTES = 400_000
    }
}
