package app.routes

import com.altatix.client.linter.LintScanProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Flow]<[BinaryFrame]> that wraps each [LintScanProgress] of [progress] in a `{"type":"scan","scan":…}`
 * JSON envelope.
 */
class LintProgressFlow(
    private val progress: Flow<LintScanProgress?>,
) : Flow<BinaryFrame> {

    /**
     * Every collection starts a new collect of progress. Null items are passed through, not
     * filtered out.
     */
    override suspend fun collect(collector: FlowCollector<BinaryFrame>) {
        progress.collect(ProgressCollector(collector))
    }
}
