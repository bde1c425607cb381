package app.routes

import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class IndexPathCollector(
    private val scope: CoroutineScope,
    private val session: ReviewSession,
) : FlowCollector<String> {
    override suspend fun emit(value: String) = loadIndex(value)

    private suspend fun loadIndex(path: String) {
        // An empty string means no index path and is skipped before Path.of.
        if (path.isNotEmpty()) {
            // Any failure but cancellation, including an invalid path, is swallowed so collection
            // continues.
            try {
                session.defaults.indexPaths(Path.of(path), session.loadAppUrls())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // nothing to report
            }
        }
    }
}
