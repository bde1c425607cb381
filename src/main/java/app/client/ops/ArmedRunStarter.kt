package app.client.ops

import com.altatix.bugreview.test.evidence.ArmedRun

internal class ArmedRunStarter(
    private val controller: ReviewController,
) {
    /**
     * Arms a recording for [sessionId] and hands back the resulting run, or
     * null when a recording is already recording or waiting.
     */
    suspend fun armRecording(sessionId: String): ArmedRun? {
        // A recording in either "recording" or "waiting" state blocks arming a new one.
        val busy = controller.recordingService.status().recordings.any {
            it.state == "recording" || it.state == "waiting"
        }
        // Null here means busy, not failure.
        if (busy) return null

        return ArmedRunFactory.fromRecording(controller.recordingService.armRecording(sessionId))
    }
}
