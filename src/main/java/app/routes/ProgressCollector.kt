/*
 * Serializes each progress value, including null, into a JSON map tagged "scan" and emits the
 * bytes downstream as a BinaryFrame.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.linter.LintScanProgress
import kotlinx.coroutines.flow.FlowCollector

class ProgressCollector(
    private val collector: FlowCollector<BinaryFrame>,
) : FlowCollector<LintScanProgress?> {

    override suspend fun emit(value: LintScanProgress?) {
        collector.emit(BinaryFrame(Json.mapper.writeValueAsBytes(mapOf("type" to "scan", "scan" to value))))
    }
}
