package app.routes

import com.altatix.client.request.MobileFlowRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.nio.file.Path

/**
 * Mobile-flow routes:
 * - `POST /api/mobilepilot/runs` — run a mobile flow in the open folder
 */
class MobileFlowRoutes(
    private val runner: MobileFlowRunner,
    private val workspaceProvider: () -> Path?,
) {
    fun installMobileFlowRoute(route: Route) {
        route.post("/api/mobilepilot/runs") {
            // The workspace is resolved before the request body is read.
            val root = workspaceProvider() ?: throw HttpStatusException(409, "Open a folder to run a mobile flow.")
            // Only reached with an open folder; a body that fails to parse stops the request
            // before any run starts.
            val request = call.receiveJson(MobileFlowRequest::class.java)
            // Runs against the root resolved above.
            call.respondJson(runner.run(root, request.flow, request.device))
        }
    }
}
