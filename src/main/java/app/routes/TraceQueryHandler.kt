/*
 * Builds a TraceQuery from the query string and replies with routes.service.queryTraces for the
 * root and the path's id.
 */
package app.routes

import com.altatix.client.observability.TraceQuery
import io.ktor.server.routing.RoutingContext

class TraceQueryHandler(private val routes: ObservabilityRoutes) : RoutingHandler {
    override suspend fun handle(routingContext: RoutingContext) {
        val call = routingContext.call
        val parameters = call.request.queryParameters
        // The arguments follow TraceQuery's positional order: text filters stay null when absent,
        // fromNs, toNs and minDurationNs go through RequestParams.getLongParam, and errors is true
        // only for the exact text "true".
        val query = TraceQuery(
            parameters["after"],
            parameters["sourceRef"],
            parameters["service"],
            RequestParams.getLongParam(parameters, "fromNs"),
            RequestParams.getLongParam(parameters, "toNs"),
            RequestParams.getLongParam(parameters, "minDurationNs"),
            parameters["errors"] == "true",
        )
        ResponseWriter.respond(
            call,
            routes.service.queryTraces(ResponseWriter.rootOf(call, "root"), call.parameters["id"].orEmpty(), query),
        )
    }
}
