package app.routes

import com.altatix.client.request.LiveCheckRequest
import com.altatix.client.request.LiveFixRequest
import com.altatix.client.request.LiveFixesRequest
import com.altatix.client.request.LiveForgetRequest
import com.altatix.client.request.NotebookLintRequest
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * Editor-diagnostics transport:
 *
 * - `POST /api/problems/live/check` (HTTP) — checks the posted request;
 * - `WS /api/problems/live/watch` (WebSocket) — streams problem snapshots
 *   over the `{"type":"problems",...}` envelope;
 * - `POST /api/problems/notebook/lint` (HTTP) — lints a notebook request;
 * - `POST /api/problems/live/fixes` (HTTP) — proposed fixes;
 * - `POST /api/problems/live/fix` (HTTP) — applies one proposed fix;
 * - `POST /api/problems/live/forget` (HTTP) — forgets a file.
 */
class ProblemRoutes(
    private val service: ProblemService,
    private val lintService: LintService,
) {
    /**
     * As a member extension, this can only be called where a ProblemRoutes instance is in scope,
     * for example inside with(routes) { ... }.
     */
    fun Route.registerRoutes() {
        post("/api/problems/live/check") {
            val body: LiveCheckRequest = call.receive(LiveCheckRequest::class.java)
            call.respond(service.check(body))
        }

        // Each live problems snapshot is sent as one frame.
        webSocketRoute("/api/problems/live/watch", watchPolicy) {
            // ProblemsFlow tags each snapshot from liveProblems() with "type":"problems" before it
            // becomes a frame.
            startPump(ProblemsFlow(service.liveProblems()))
            awaitPump()
        }

        post("/api/problems/notebook/lint") {
            val body: NotebookLintRequest = call.receive(NotebookLintRequest::class.java)
            call.respond(lintService.lint(body))
        }

        post("/api/problems/live/fixes") {
            val body: LiveFixesRequest = call.receive(LiveFixesRequest::class.java)
            call.respond(service.fixes(body))
        }

        post("/api/problems/live/fix") {
            val body: LiveFixRequest = call.receive(LiveFixRequest::class.java)
            call.respond(service.fix(body))
        }

        // Forgets the posted file and replies with {"ok": true}.
        post("/api/problems/live/forget") {
            val body: LiveForgetRequest = call.receive(LiveForgetRequest::class.java)
            // The reply is written only after forget returns, so if forget throws, no {"ok": true}
            // is sent.
            service.forget(body.file)
            call.respond(mapOf("ok" to true))
        }
    }

    private companion object {
        /**
         * 16L * 1024 * 1024 is 16,777,216, computed as a Long.
         */
        private val watchPolicy = OutboxPolicy(
            64,
            16L * 1024 * 1024,
            Overflow.DROP_OLDEST,
        )
    }
}
