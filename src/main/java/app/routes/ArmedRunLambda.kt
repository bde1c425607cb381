/*
 * Arms the notify service for a session and turns the returned evidence into an ArmedRun, but only
 * when no recording is currently active.
 */
package app.routes

import com.altatix.bugreview.test.evidence.ArmedRun

class ArmedRunLambda(
  private val appServer: AppServer,
) {

  suspend fun findArmedRun(
    sessionId: String
  ): ArmedRun? {
    val connectedServices = appServer.getNotifyService().status()
    val activeRecording = connectedServices.recordings.find {
      it.state == "recording" || it.state == "waiting"
    }
    // Nothing is armed while any recording is recording or waiting.
    if (activeRecording != null) return null
    val evidence = appServer.getNotifyService().arm(sessionId)
    return LaunchPlanner.buildLaunches(evidence)
  }

}
