/*
 * Maps a flow of Long values to server-sent events, sending each as a "week" message whose payload
 * holds the number under "revision". Each collect collects the source again.
 */
package app.routes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WeekEventFlow(
    private val source: Flow<Long>,
    private val owner: ReviewRoutes
) : Flow<SseEvent> {
    override suspend fun collect(collector: FlowCollector<SseEvent>) {
        source.collect(WeekEventCollector(collector, owner))
    }

    private class WeekEventCollector(
        private val collector: FlowCollector<SseEvent>,
        private val owner: ReviewRoutes
    ) : FlowCollector<Long> {
        override suspend fun emit(value: Long) {
            collector.emit(owner.typedMessage("week", "revision" to value))
        }
    }
}
