/*
 * Streams a device's screen as Base64 "frame" events and sends one final "error" event when
 * fetching keeps failing.
 */
package app.routes

import java.util.Base64
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Polls frames every 500 ms, emitting only changed ones; stops after five failures in a row.
private class FramePollingFlow(
    private val fetchFrame: suspend (String) -> ByteArray?,
    private val deviceId: String,
    private val routes: BugReviewRoutes
) : Flow<SseEvent?> {
    override suspend fun collect(collector: FlowCollector<SseEvent?>) {
        // Null until the first frame arrives, so contentEquals is false and the first non-null
        // frame is emitted.
        var lastBytes: ByteArray? = null
        var failures = 0
        while (failures < 5) {
            val bytes = try {
                fetchFrame(deviceId)
            } catch (exception: Exception) {
                // Rethrown so that cancelling the collector stops polling instead of counting as a
                // failure.
                if (exception is CancellationException) throw exception
                failures += 1
                // Only the fifth consecutive failure emits an error; the loop then exits after the
                // delay.
                if (failures >= 5) {
                    collector.emit(
                        routes.encodeEvent(
                            "error",
                            "message" to (exception.message ?: "Simulator stopped answering.")
                        )
                    )
                }
                delay(500)
                continue
            }
            // A null frame neither counts as a failure nor resets the streak.
            if (bytes != null) {
                // A successful fetch resets the streak even when the frame is unchanged.
                failures = 0
                if (!bytes.contentEquals(lastBytes)) {
                    lastBytes = bytes
                    collector.emit(
                        routes.encodeEvent(
                            "frame",
                            "jpeg" to Base64.getEncoder().encodeToString(bytes)
                        )
                    )
                }
            }
            delay(500)
        }
    }
}
