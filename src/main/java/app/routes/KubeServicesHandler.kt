/*
 * Traces a Kubernetes backend by building a KubeTraceBackend from query parameters, then calling
 * traceKube with it, the root path parameter, context and optional profile, and responding with
 * the result.
 */
package app.routes

import com.altatix.client.observability.KubeTraceBackend
import io.ktor.server.routing.RoutingContext

class KubeServicesHandler(
    private val routes: ObservabilityRoutes,
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = invokeWithContext(context)

    suspend fun invokeWithContext(ctx: RoutingContext) {
        val q = ctx.call.request.queryParameters
        // Kind, namespace and service fall back to empty strings and are not blank-filtered,
        // unlike profile below.
        val kindStr = q["kind"].orEmpty()
        val ns = q["namespace"].orEmpty()
        val svc = q["service"].orEmpty()
        // A missing port becomes 0, and larger values are clamped before narrowing, so 3000000000
        // becomes 2147483647 instead of wrapping to a negative Int.
        val port = q.getLongParam("port")?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 0

        val backend = KubeTraceBackend(kind = kindStr, namespace = ns, service = svc, port = port)
        ResponseWriter.respond(
            ctx.call,
            ObservabilityRoutes.getService(routes)
                .traceKube(
                    root = ResponseWriter.param(ctx.call, "root"),
                    context = q["context"].orEmpty(),
                    profile = q["profile"]?.takeIf { it.isNotBlank() },
                    backend = backend,
                ),
        )
    }
}
