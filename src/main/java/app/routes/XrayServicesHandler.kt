/*
 * Lists X-Ray services for the root path parameter and the connection and region query parameters,
 * responding with what listXrayServices returns.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

class XrayServicesHandler(
    private val routes: ObservabilityRoutes,
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = invokeWithContext(context)

    suspend fun invokeWithContext(ctx: RoutingContext) {
        // Absent connection or region values are passed as empty strings, with no conversion to
        // null.
        val q = ctx.call.request.queryParameters
        ResponseWriter.respond(
            ctx.call,
            ObservabilityRoutes.getService(routes)
                .listXrayServices(
                    root = ResponseWriter.param(ctx.call, "root"),
                    connection = q["connection"].orEmpty(),
                    region = q["region"].orEmpty(),
                ),
        )
    }
}
