/*
 * Starts an X-Ray capture by reading the root path parameter and a StartXRayCapture request body,
 * then passing both to captureXray on the service obtained through ObservabilityRoutes.getService
 * and responding with its result.
 */
package app.routes

import com.altatix.client.observability.StartXRayCapture
import io.ktor.server.routing.RoutingContext

class XrayCapturesHandler(
    private val routes: ObservabilityRoutes,
) : RoutingHandler {
    /**
     * Both entry points share invokeWithContext, so they always handle a request identically.
     */
    override suspend fun handle(context: RoutingContext) = invokeWithContext(context)

    suspend fun invokeWithContext(ctx: RoutingContext) {
        val service = ObservabilityRoutes.getService(routes)
        // The root parameter is resolved before the request body is read.
        val root = ResponseWriter.param(ctx.call, "root")
        val body = ResponseWriter.receive<StartXRayCapture>(ctx.call)
        ResponseWriter.respond(
            ctx.call,
            service
                .captureXray(
                    root = root,
                    request = body,
                ),
        )
    }
}
