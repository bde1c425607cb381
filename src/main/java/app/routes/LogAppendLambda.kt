/*
 * Syncs the iOS run state for a review key against the log service.
 */
package app.routes

import com.altatix.client.response.DraftLogLine

class LogAppendLambda(
  private val appServer: AppServer,
) {

  suspend fun appendLog(
    reviewKey: String,
    lines: List<DraftLogLine>
  ) {
    appServer.getIosRunState().sync(reviewKey, appServer.getLogService())
  }

}
