// Stand-in for the cloud billing service: the providers' usage and billing APIs, reached through a
// connected cloud account. No account can be connected here, so pulling answers so; usage and
// bills are computed from the rows this holds, which start empty.
package app.routes

import com.altatix.client.request.cloud.usage.CloudUsagePullRequest
import com.altatix.client.request.cloud.usage.CloudUsageRowsRequest
import com.altatix.client.response.CloudUsageResponse
import com.altatix.client.response.CloudUsageRow
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList

class CloudUsageService {
    private val held = CopyOnWriteArrayList<CloudUsageRow>()

    fun usage(): CloudUsageResponse = summarize(held)

    /** The cost of the days from [from] to [to], both included. */
    fun bill(from: LocalDate, to: LocalDate): CloudUsageResponse = summarize(held.filter { it.day in from..to })

    /** The billing-export tables are the cloud account's, and none is connected. */
    fun tables(): List<String> = emptyList()

    fun rows(request: CloudUsageRowsRequest): List<CloudUsageRow> = held.drop(request.offset).take(request.limit)

    fun deleteUsage(): CloudUsageResponse {
        held.clear()
        return usage()
    }

    fun pull(request: CloudUsagePullRequest): Nothing =
        throw CloudException(503, "No cloud account is connected: no usage can be pulled from ${request.provider.ifBlank { "the cloud" }}.")

    private fun summarize(rows: List<CloudUsageRow>) = CloudUsageResponse(
        rows.minOfOrNull { it.day },
        rows.maxOfOrNull { it.day },
        rows.size,
        rows.sumOf { it.cost },
        rows.groupBy { it.service }.mapValues { (_, byService) -> byService.sumOf { it.cost } },
    )
}
