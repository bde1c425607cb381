/*
 * Starts a Kubernetes capture by reading the root path parameter and a StartKubeCapture request
 * body, then passing both to captureKube on the service obtained through
 * ObservabilityRoutes.getService and writing whatever it returns as the response.
 */
package app.routes

import com.altatix.client.observability.StartKubeCapture
import io.ktor.server.routing.RoutingContext

class KubeCapturesHandler(
    private val routes: ObservabilityRoutes,
) : RoutingHandler {
    /**
     * Both entry points run the same code, so a change to invokeWithContext affects routing
     * through handle as well.
     */
    override suspend fun handle(context: RoutingContext) = invokeWithContext(context)

    suspend fun invokeWithContext(ctx: RoutingContext) {
        val service = ObservabilityRoutes.getService(routes)
        // The root parameter is resolved before the request body is read.
        val root = ResponseWriter.param(ctx.call, "root")
        val body = ResponseWriter.receive<StartKubeCapture>(ctx.call)
        ResponseWriter.respond(
            ctx.call,
            service
                .captureKube(
                    root = root,
                    request = body,
                ),
        )
    }
}
