/*
 * Maps HTTP paths under /api/cloud onto calls of a CloudApi and hands each result to
 * ResponseWriter.respond. GET handlers build their arguments from query parameters with defaults.
 * POST handlers decode a request class with ResponseWriter.receive, passing a per-route number:
 * 1000 for id-only bodies, 2000 for sign-in and 16000 for the rest. The class holds no state
 * beyond the service, and handlers only exist once register has been called on a Route.
 */
package app.routes

import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudBrowseRequest
import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.client.request.cloud.CloudIdRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.request.cloud.CloudReadRequest
import com.altatix.client.request.cloud.CloudSignInRequest

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * HTTP routes for the cloud service: discovery, connections, sign-in, inventory,
 * metrics, logs, breakdown, browsing, reading and activity.
 */
class CloudRoutes(private val service: CloudApi) {
    /**
     * Every handler has the same shape: read input from the query or body, call one service
     * method, then respond with its result.
     */
    fun register(route: Route) {
        route.get("/api/cloud/discover") {
            // The comparison is exact and case-sensitive, so a missing value, "1" or "TRUE" all
            // give false.
            val fresh = call.request.queryParameters["fresh"] == "true"
            ResponseWriter.respond(call, service.discover(fresh))
        }
        route.get("/api/cloud/connections") {
            ResponseWriter.respond(call, service.listConnections())
        }
        route.post("/api/cloud/connections") {
            val request = ResponseWriter.receive(call, CloudConnectRequest::class.java, 16000)
            ResponseWriter.respond(call, service.connect(request))
        }
        route.post("/api/cloud/connections/check") {
            // Only the id field of the decoded body reaches the service; check and remove share
            // this request class.
            val id = ResponseWriter.receive(call, CloudIdRequest::class.java, 1000).id
            ResponseWriter.respond(call, service.checkConnection(id))
        }
        route.post("/api/cloud/connections/remove") {
            val id = ResponseWriter.receive(call, CloudIdRequest::class.java, 1000).id
            ResponseWriter.respond(call, service.removeConnection(id))
        }
        route.post("/api/cloud/sign-in") {
            val request = ResponseWriter.receive(call, CloudSignInRequest::class.java, 2000)
            ResponseWriter.respond(call, service.signIn(request))
        }
        route.get("/api/cloud/inventory") {
            val queryParameters = call.request.queryParameters
            // A missing id is passed on as an empty string rather than null.
            val id = queryParameters["id"].orEmpty()
            // Blank values are treated as absent, so service=" " and no service parameter both
            // pass null.
            val serviceName = queryParameters["service"]?.takeIf { it.isNotBlank() }
            val region = queryParameters["region"]?.takeIf { it.isNotBlank() }
            // Only an explicit cached=true turns this flag off.
            val refresh = queryParameters["cached"] != "true"
            // Because the cached test is case-sensitive, cached=TRUE still passes refresh as true.
            ResponseWriter.respond(call, service.inventory(id, serviceName, region, refresh))
        }
        route.post("/api/cloud/metrics") {
            val request = ResponseWriter.receive(call, CloudMetricsRequest::class.java, 16000)
            ResponseWriter.respond(call, service.metrics(request))
        }
        route.post("/api/cloud/logs") {
            val request = ResponseWriter.receive(call, CloudLogsRequest::class.java, 16000)
            ResponseWriter.respond(call, service.logs(request))
        }
        route.post("/api/cloud/breakdown") {
            val request = ResponseWriter.receive(call, CloudBreakdownRequest::class.java, 16000)
            ResponseWriter.respond(call, service.breakdown(request))
        }
        route.post("/api/cloud/browse") {
            val request = ResponseWriter.receive(call, CloudBrowseRequest::class.java, 16000)
            ResponseWriter.respond(call, service.browse(request))
        }
        route.post("/api/cloud/read") {
            val request = ResponseWriter.receive(call, CloudReadRequest::class.java, 16000)
            ResponseWriter.respond(call, service.read(request))
        }
        route.get("/api/cloud/activity") {
            // A missing or non-numeric value such as "abc" or "10x" falls back to 200, while zero
            // or negative numbers pass through unchanged.
            val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 200
            ResponseWriter.respond(call, service.activity(limit))
        }
    }
}
