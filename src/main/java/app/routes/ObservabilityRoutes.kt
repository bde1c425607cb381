/*
 * Registers the observability HTTP API under /api/observability/v1 and hands each request to
 * TraceService, either inline or through handler objects built with this routes instance.
 * Top-level endpoints cover runner captures, instrumentation listing and install, and discovery,
 * each reading a required "root" parameter. Kube and X-Ray sources, the capture list, the live
 * WebSocket stream and per-capture endpoints are mounted as nested route groups.
 */
package app.routes

import com.altatix.client.observability.StartRunnerCapture
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Observability routes: discovery, instrumentation, and capture endpoints.
 */
class ObservabilityRoutes(internal val service: TraceService) {
    /**
     * Static accessor that returns the service held by the given routes instance.
     */
    companion object {
        fun getService(routes: ObservabilityRoutes): TraceService = routes.service
    }

    /**
     * Being an extension declared inside the class, it can only be called where an
     * ObservabilityRoutes receiver is in scope, e.g. with(routes) { registerRoutes() } inside a
     * routing block.
     */
    fun Route.registerRoutes() {
        // Discovery, instrumentation, and capture.
        post("/api/observability/v1/sources/runners/captures") {
            val root = call.requireParameter("root")
            // Request body is read with an 8192-byte limit.
            val body = call.receiveLimited(StartRunnerCapture::class.java, 8192)
            call.respondResult(service.startRunnerCapture(root, body))
        }
        get("/api/observability/v1/instrumentation") {
            val root = call.requireParameter("root")
            call.respondResult(service.listInstrumentation(root))
        }
        post("/api/observability/v1/instrumentation/{id}/install") {
            val root = call.requireParameter("root")
            // Ktor always supplies a matched path parameter, so the empty-string fallback only
            // satisfies nullability.
            val id = call.parameters["id"] ?: ""
            call.respondResult(service.installInstrumentation(root, id))
        }
        route("/api/observability/v1/sources/kube") { registerKubeRoutes() }
        route("/api/observability/v1/sources/xray") { registerXrayRoutes() }
        get("/api/observability/v1/discover") {
            val root = call.requireParameter("root")
            // Only the exact lowercase "true" enables fresh discovery; "TRUE", "1" or an absent
            // parameter all give false.
            val fresh = call.request.queryParameters["fresh"] == "true"
            call.respondResult(service.discover(root, fresh))
        }
        // Capture list, live stream, and per-capture endpoints.
        route("/api/observability/v1/captures") { registerCaptureRoutes() }
    }

    private fun Route.registerKubeRoutes() {
        get("/backends", ProfileRouteHandler(this@ObservabilityRoutes))
        get("/services", KubeServicesHandler(this@ObservabilityRoutes))
        get("/diagnose", KubeDiagnoseHandler(this@ObservabilityRoutes))
        // Relative paths resolve under the enclosing group, e.g. POST
        // /api/observability/v1/sources/kube/captures.
        post("/captures", KubeCapturesHandler(this@ObservabilityRoutes))
    }

    private fun Route.registerXrayRoutes() {
        get("/services", XrayServicesHandler(this@ObservabilityRoutes))
        post("/captures", XrayCapturesHandler(this@ObservabilityRoutes))
    }

    private fun Route.registerSessionRoutes() {
        // Per-capture endpoints; the live stream is under /captures/live.
        post("/stop", EmptyMapByIdHandler(this@ObservabilityRoutes))
        // With no path, this DELETE matches the /{id} route itself, e.g. DELETE
        // /api/observability/v1/captures/abc.
        delete(RouteByIdHandler(this@ObservabilityRoutes))
        get("/services", AfterQueryByIdHandler(this@ObservabilityRoutes))
        get("/traces", TraceQueryHandler(this@ObservabilityRoutes))
        get("/timeline", BucketsRouteHandler(this@ObservabilityRoutes))
        get("/points", PointsRouteHandler(this@ObservabilityRoutes))
        get("/operations", OperationsRouteHandler(this@ObservabilityRoutes))
        get("/dependencies", IdRouteHandler(this@ObservabilityRoutes))
        get("/traces/{trace}/spans/{span}", SpanSnapshotRouteHandler(this@ObservabilityRoutes))
        get("/traces/{trace}/spans", TraceByIdHandler(this@ObservabilityRoutes))
    }

    private fun Route.registerCaptureRoutes() {
        // Live stream over a WebSocket with a bounded outbox.
        webSocketRoute(
            "/live",
            OutboxPolicy(8, 4 * 1024L, Overflow.CLOSE),
            RootEventsCollector(this@ObservabilityRoutes),
        )
        get(RootCallHandler(this@ObservabilityRoutes))

        // Ktor ranks constant segments above parameters, so /captures/live reaches the WebSocket
        // route and not the per-capture routes.
        route("/{id}") { registerSessionRoutes() }
    }
}
