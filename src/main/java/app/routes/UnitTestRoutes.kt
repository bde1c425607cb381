/*
 * Serves unit-test operations over HTTP and a websocket, passing each request to a UnitTestService
 * once the "root" query parameter has been checked against the project currently open. Every
 * handler first resolves the root through requireRoot. requireRoot throws a 409 UnitTestException
 * when no project is open or when the string does not match. Optional query parameters that are
 * missing reach the service as empty strings. The watch socket turns each attempt from the
 * service's flow into a JSON binary frame and stays open until the client closes it.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.unittests.UnitTestProfile
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import kotlinx.coroutines.flow.map

/**
 * rootSupplier is called again on every request, so a project that is opened later is picked up
 * without re-registering routes.
 */
class UnitTestRoutes(
    private val service: UnitTestService,
    private val rootSupplier: () -> Path?
) {
    fun registerRoutes(route: Route) {
        route.get("/api/unit-tests/profiles") {
            val root = requireRoot(call.request.queryParameters["root"])
            call.respondJson(service.listProfiles(root))
        }
        route.get("/api/unit-tests/file") {
            val root = requireRoot(call.request.queryParameters["root"])
            // A missing "file" parameter is passed on as "", so the service decides how an empty
            // path behaves.
            call.respondJson(service.readFile(root, call.request.queryParameters["file"].orEmpty()))
        }
        route.get("/api/unit-tests/radar") {
            val root = requireRoot(call.request.queryParameters["root"])
            call.respondJson(service.radar(root, call.request.queryParameters["file"].orEmpty()))
        }
        route.get("/api/unit-tests/history") {
            call.respondJson(service.history(requireRoot(call.request.queryParameters["root"])))
        }
        route.get("/api/unit-tests/changed") {
            val query = call.request.queryParameters
            call.respondJson(
                service
                    .changes(requireRoot(query["root"]), query["id"].orEmpty(), query["base"].orEmpty(), query["head"].orEmpty())
            )
        }
        route.get("/api/unit-tests/log") {
            val root = requireRoot(call.request.queryParameters["root"])
            // The log is wrapped as {"text": ...} so the client receives a JSON object rather than
            // a bare string.
            call.respondJson(mapOf("text" to service.log(root, call.request.queryParameters["id"].orEmpty())))
        }
        route.post("/api/unit-tests/profile") {
            // The response true is sent only after saveProfile returns, so a save that throws
            // never reports success.
            service.saveProfile(requireRoot(call.request.queryParameters["root"]), call.receiveJson(UnitTestProfile::class.java))
            call.respondJson(true)
        }
        route.post("/api/unit-tests/run") {
            val query = call.request.queryParameters
            call.respondJson(service.run(requireRoot(query["root"]), call.receiveJson(UnitTestProfile::class.java), query["suite"].orEmpty(), query["case"].orEmpty()))
        }
        route.post("/api/unit-tests/rerun-failed") {
            call.respondJson(service.rerunFailed(requireRoot(call.request.queryParameters["root"]), call.request.queryParameters["id"].orEmpty()))
        }
        route.post("/api/unit-tests/stop") {
            service.stop(requireRoot(call.request.queryParameters["root"]), call.request.queryParameters["id"].orEmpty())
            call.respondJson(true)
        }
        route.post("/api/unit-tests/health") {
            call.respondJson(service.health(requireRoot(call.request.queryParameters["root"])))
        }
        // The second OutboxPolicy argument works out to 33,554,432 (32 × 1024 × 1024).
        route.webSocket("/api/unit-tests/watch", OutboxPolicy(4, 32L * 1024 * 1024, Overflow.DROP_OLDEST)) {
            val root = requireRoot(call.request.queryParameters["root"])
            startPump(service.watch(root).map {
                SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(mapOf("type" to "attempt", "attempt" to it)))
            })
            // Suspending here keeps the session and its pump alive, because returning from this
            // block would end the socket.
            awaitClosed()
        }
    }

    // The requested root must be the project that is currently open.
    private fun requireRoot(value: String?): Path =
        rootSupplier()?.takeIf { it.toString() == value }
            ?: throw UnitTestException(409, "Reopen Unit tests in the current project.")
}
