/*
 * Streams a stored recording over a websocket. It checks that the recording loads, then starts two
 * jobs through sendFrames: one sends status updates as JSON maps and the other sends recording
 * chunks from an offset. It closes the socket once both jobs finish.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.http.Parameters
import io.ktor.websocket.CloseReason
import kotlinx.coroutines.flow.map

internal class RecordingSocketHandler(
    private val recordingIdOf: (Parameters) -> String,
    private val recordingService: EvidenceStore
) {
    suspend fun startSession(scope: SocketSession) {
        val recordingId = recordingIdOf.invoke(scope.call.parameters)
        // A missing or non-numeric from parameter falls back to 0, so ?from=abc gives 0L and
        // playback starts from the beginning.
        val resumeOffset = scope.call.request.queryParameters["from"]?.toLongOrNull() ?: 0L

        // Close right away when the recording can't be loaded
        if (runCatching { recordingService.load(recordingId) }.isFailure) {
            scope.close(CloseReason.Codes.NORMAL, "That recording is gone.")
            return
        }

        val relayJob = sendFrames(
            scope,
            recordingService.statusUpdates(recordingId)
                .map { status ->
                    SseEvent.BinaryFrame(
                        Json.mapper.writeValueAsBytes(mapOf("type" to "status", "recording" to status))
                    )
                }
        )
        val playbackJob = sendFrames(
            scope,
            recordingService.chunks(recordingId, resumeOffset)
                .map { chunk ->
                    SseEvent.BinaryFrame(chunk.toBytes())
                }
        )

        // Both jobs are awaited, so the close below waits for whichever flow ends last.
        relayJob.join()
        playbackJob.join()

        scope.close(CloseReason.Codes.NORMAL, "That recording is gone.")
    }
}
