/*
 * Converts each live problems snapshot into one binary frame: the snapshot becomes a JSON object
 * with a type field set to problems, and the encoded bytes go to the wrapped collector.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.response.LiveProblemsResponse
import kotlinx.coroutines.flow.FlowCollector
import tools.jackson.databind.node.ObjectNode

/**
 * Adapts [LiveProblemsResponse] snapshots to [SseEvent.BinaryFrame], injecting
 * `"type":"problems"` into the JSON payload.
 */
internal class ProblemsCollector(
    private val collector: FlowCollector<SseEvent.BinaryFrame>,
) : FlowCollector<LiveProblemsResponse> {
    override suspend fun emit(value: LiveProblemsResponse) {
        // The snapshot must serialize to a JSON object, or the cast to ObjectNode fails; put
        // replaces any existing type field.
        val bytes = Json.mapper.writeValueAsBytes(
            Json.mapper.valueToTree<ObjectNode>(value).put("type", "problems"),
        )
        collector.emit(SseEvent.BinaryFrame(bytes))
    }
}
