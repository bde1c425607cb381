/*
 * Lets a collector of SSE events accept output pages by wrapping each page as an "output" message
 * under the key "page".
 */
package app.routes

import com.altatix.client.response.RunOutputResponse

import kotlinx.coroutines.flow.FlowCollector

internal class OutputEmitter(
    private val collector: FlowCollector<SseEvent>,
    private val routes: RunnerRoutes,
) : FlowCollector<RunOutputResponse> {
    override suspend fun emit(value: RunOutputResponse) = collector.emit(routes.message("output", "page" to value))
}
