package app.routes

import com.altatix.client.Json
import com.altatix.client.response.ProfileResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Turns each profile update into a binary JSON frame tagged with type "profile".
class ProfileFrameFlow(
    private val source: Flow<ProfileResponse>,
) : Flow<SseEvent.BinaryFrame> {
    override suspend fun collect(collector: FlowCollector<SseEvent.BinaryFrame>) {
        // Each update becomes one frame, in source order, shaped like
        // {"type":"profile","profile":{...}}.
        source.collect { response ->
            collector.emit(
                SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(mapOf("type" to "profile", "profile" to response)))
            )
        }
    }
}
