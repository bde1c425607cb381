/*
 * Runs a Kubernetes diagnosis from query parameters and the root path parameter, passing them to
 * diagnoseKube and writing its result back through ResponseWriter.
 */
package app.routes

import io.ktor.server.routing.RoutingContext

class KubeDiagnoseHandler(
    private val routes: ObservabilityRoutes,
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = invokeWithContext(context)

    suspend fun invokeWithContext(ctx: RoutingContext) {
        // A missing context becomes an empty string, while profile, namespace, kind and name
        // become null when absent or blank, so a query like namespace=%20 passes null.
        val q = ctx.call.request.queryParameters
        ResponseWriter.respond(
            ctx.call,
            ObservabilityRoutes.getService(routes)
                .diagnoseKube(
                    root = ResponseWriter.param(ctx.call, "root"),
                    context = q["context"].orEmpty(),
                    profile = q["profile"]?.takeIf { it.isNotBlank() },
                    namespace = q["namespace"]?.takeIf { it.isNotBlank() },
                    kind = q["kind"]?.takeIf { it.isNotBlank() },
                    name = q["name"]?.takeIf { it.isNotBlank() },
                ),
        )
    }
}
