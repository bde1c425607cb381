package app.client.ops

import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Frame-streaming loop: polls [fetchFrame] every 500 ms, forwarding each frame that
 * differs from the previous one, until 5 consecutive fetches have failed. A fetch that
 * returns null counts neither as a frame nor as a failure.
 */
internal suspend fun FlowCollector<Message>.runFrames(
  fetchFrame: suspend (String) -> ByteArray?,
  frameId: String,
  screen: LiveScreen,
) {
  var previous: ByteArray? = null
  var misses = 0
  while (misses < 5) {
    val frame =
      try {
        fetchFrame(frameId)
      } catch (e: CancellationException) {
        // Cancellation is control flow, never a capture failure — rethrow it.
        throw e
      } catch (e: Exception) {
        // Only consecutive failures count, because any non-null frame resets this to zero. Five
        // failures span at least 2 s of polling.
        misses++
        if (misses >= 5) {
          emit(screen.message("error", "message" to (e.message ?: "Simulator stopped answering.")))
        }
        null
      }
    if (frame != null) {
      misses = 0
      // The first frame is always sent, since comparing against a null `previous` is false.
      if (!frame.contentEquals(previous)) {
        previous = frame
        emit(screen.message("frame", "jpeg" to Base64.getEncoder().encodeToString(frame)))
      }
    }
    delay(500)
  }
}
