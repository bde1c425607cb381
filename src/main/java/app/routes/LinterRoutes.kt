/*
 * Exposes LinterService over HTTP and a websocket. Each POST handler decodes a JSON body with
 * ResponseWriter.receive, passes one field to a single service call, and writes the result with
 * ResponseWriter.respond. The watch route wraps service.progress() in LintProgressFlow, which
 * sends each value through ProgressCollector as a JSON BinaryFrame, then starts the pump and waits
 * on it. Nothing is served until registerRoutes is called on a Route.
 */
package app.routes

import com.altatix.client.linter.LintRuleDeleteRequest
import com.altatix.client.linter.LintRuleSaveRequest
import com.altatix.client.linter.LintScanRequest
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class LinterRoutes(
    private val service: LinterService,
) {

    fun registerRoutes(route: Route) {
        route.get("/api/linter/rules") { ResponseWriter.respond(call, service.listRules()) }
        route.post("/api/linter/rules/save") {
            val body = ResponseWriter.receive(call, LintRuleSaveRequest::class.java)
            ResponseWriter.respond(call, service.saveRule(body.yaml))
        }
        route.post("/api/linter/rules/delete") {
            val body = ResponseWriter.receive(call, LintRuleDeleteRequest::class.java)
            ResponseWriter.respond(call, service.deleteRule(body.id))
        }
        route.get("/api/linter/scan") { ResponseWriter.respond(call, service.currentScan()) }
        // Shares its path with the GET above, so the HTTP method alone decides between reading the
        // current scan and starting a new one.
        route.post("/api/linter/scan") {
            val body = ResponseWriter.receive(call, LintScanRequest::class.java)
            ResponseWriter.respond(call, service.startScan(body.dirs))
        }
        route.post("/api/linter/scan/stop") {
            ResponseWriter.respond(call, service.stopScan())
        }
        // Each watch connection collects its own LintProgressFlow. With DROP_OLDEST, a client that
        // falls behind loses earlier progress frames and keeps the newest.
        route.webSocketRoute("/api/linter/watch", outboxPolicy) {
            startPump(LintProgressFlow(service.progress()))
            awaitPump()
        }
    }

    /**
     * Shared by every watch connection; the second argument works out to 16 × 1024 × 1024 =
     * 16,777,216.
     */
    private companion object {
        // When the outbox is full, the oldest queued frames are dropped.
        private val outboxPolicy = OutboxPolicy(
            16,
            16 * 1024 * 1024L,
            Overflow.DROP_OLDEST,
        )
    }
}
