package app.routes

import com.altatix.client.response.RunStats

import kotlinx.coroutines.flow.FlowCollector

internal class StatsEmitter(private val routes: RunnerRoutes) {
    // Emits the stats event and keeps collecting until the run has ended.
    suspend operator fun invoke(
        collector: FlowCollector<SseEvent>,
        stats: RunStats,
    ): Boolean {
        collector.emit(routes.message("stats", "stats" to stats))
        // True while the run is still going; false ends collection after this final stats event.
        return !stats.ended
    }
}
