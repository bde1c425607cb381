/*
 * Serves cloud usage operations over HTTP by mapping six routes onto the usage service. Each
 * handler reads its input from either query days or a JSON body, calls one service method, and
 * passes that method's result to respond. Missing or malformed days are raised as
 * HttpStatusException with code 400 before the service is called.
 */
package app.routes

import com.altatix.client.request.cloud.usage.CloudUsagePullRequest
import com.altatix.client.request.cloud.usage.CloudUsageRowsRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.LocalDate
import java.time.format.DateTimeParseException

/** The six `/api/cloud/usage` routes — a thin wrapper over [CloudUsageService]. */
class UsageRoutes(private val usageService: CloudUsageService) {
  fun registerRoutes(route: Route) {
    route.get("/api/cloud/usage") { respond(call, usageService.usage()) }

    route.get("/api/cloud/usage/bill") {
      // The from day is required and checked first, so a request missing both days reports only
      // from; nothing here checks that from is not after to.
      val from =
        parseDay(call.request.queryParameters["from"] ?: throw HttpStatusException(400, "Say from which day: from=YYYY-MM-DD."))
      val to = parseDay(call.request.queryParameters["to"] ?: throw HttpStatusException(400, "Say to which day: to=YYYY-MM-DD."))
      respond(call, usageService.bill(from, to))
    }

    route.get("/api/cloud/usage/tables") { respond(call, usageService.tables()) }

    route.post("/api/cloud/usage/rows") {
      // The numeric third argument to receive differs per body type, with 2_000 here and 1_000 for
      // pull.
      val request = receive(call, CloudUsageRowsRequest::class.java, 2_000)
      respond(call, usageService.rows(request))
    }

    route.delete("/api/cloud/usage") { respond(call, usageService.deleteUsage()) }

    route.post("/api/cloud/usage/pull") {
      val request = receive(call, CloudUsagePullRequest::class.java, 1_000)
      respond(call, usageService.pull(request))
    }
  }

  /**
   * LocalDate.parse accepts only the ISO calendar form YYYY-MM-DD, so an out-of-range part such as
   * month 13 also fails.
   */
  private fun parseDay(value: String): LocalDate =
    try {
      LocalDate.parse(value)
    } catch (e: DateTimeParseException) {
      // The parse error is replaced by a 400 response that echoes the rejected text.
      throw HttpStatusException(400, "$value is not a day: YYYY-MM-DD.")
    }
}
