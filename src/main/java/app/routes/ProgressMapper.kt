package app.routes

import com.altatix.client.response.ReviewTestResponse

import kotlinx.coroutines.flow.FlowCollector

/** Stateless mapper that converts each [ReviewTestResponse] into a `progress` [SseEvent]. */
public class ProgressMapper(
    private val downstream: FlowCollector<SseEvent>,
    private val routes: BugReviewRoutes
) : FlowCollector<ReviewTestResponse> {
    /**
     * The whole response is the value of the single progress key; turning it into text is left to
     * encodeEvent.
     */
    override suspend fun emit(value: ReviewTestResponse) {
        downstream.emit(routes.encodeEvent("progress", "progress" to value))
    }
}
