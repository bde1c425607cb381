package app.routes

import com.altatix.client.response.RunOutputResponse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OutputFlow(
    private val flow: Flow<RunOutputResponse>,
    private val routes: RunnerRoutes,
) : Flow<SseEvent> {
    // Maps each output page to an "output" event for the downstream collector.
    override suspend fun collect(collector: FlowCollector<SseEvent>) {
        // Every collect starts a new collection of the upstream flow; nothing is cached between
        // collectors.
        flow.collect(OutputEmitter(collector, routes))
    }
}
