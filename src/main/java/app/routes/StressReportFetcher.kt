/*
 * Loads stress-run reports through the server's session cache and returns that list as is.
 */
package app.routes

import com.altatix.client.stresstest.StressRunReport

internal class StressReportFetcher(
    private val server: AppServer,
) {
    suspend fun invokeTyped(): List<StressRunReport> =
        server.getSessionCache().loadReports()
}
