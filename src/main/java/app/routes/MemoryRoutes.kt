package app.routes

import com.altatix.client.Json
import com.altatix.memory.AppMemory
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Memory surface:
 *
 *  - `WS   /api/system/memory/watch` — streams the [AppMemory] readings polled by
 *    [MemoryMonitor] as binary JSON frames.
 *  - `POST /api/system/memory/gc`    — asks the repository to collect garbage,
 *    then responds with the monitor's current reading.
 */
class MemoryRoutes(
    private val repository: MemoryRepository = MemoryRepository(),
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    tickMs: Long = 2_000L,
) {
    /**
     * One monitor per MemoryRoutes instance: watch sessions and the gc endpoint share its polling,
     * every tickMs (2 s by default).
     */
    private val monitor = MemoryMonitor(scope = scope, tickMs = tickMs) { repository.loadMemory() }
    /**
     * Built once, so every watch session collects this same flow; each reading becomes one binary
     * frame tagged "memory".
     */
    private val memoryEvents: Flow<SseEvent> = monitor.flow().map { memory ->
        SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(mapOf("type" to "memory", "memory" to memory)))
    }

    fun Route.registerRoutes() {
        webSocket("/api/system/memory/watch", outboxPolicy) {
            startPump(memoryEvents)
            awaitPump()
        }

        post("/api/system/memory/gc") {
            repository.collectGarbage()
            // Sent only after collectGarbage returns.
            call.respond(monitor.current())
        }
    }

    companion object {
        /**
         * Drops the oldest queued frame when a client falls behind: only the
         * latest reading matters.
         */
        private val outboxPolicy = OutboxPolicy(
            2,
            1_048_576L,
            Overflow.DROP_OLDEST,
        )
    }
}
