/*
 * Loads stress run reports through the owner's stress report service and applies no filtering
 * here.
 */
package app.client.ops

import com.altatix.client.stresstest.StressRunReport

class StressReportLoader(private val owner: ReviewController) {
    suspend fun start(): List<StressRunReport> = owner.stressReportService().load()
}
