/*
 * Maps eight Ktor endpoints under /api/inline onto InlineService calls and sends each call's
 * result as the response body, except outcome, which sends a fixed acknowledgement.
 */
package app.routes

import com.altatix.client.request.InlineOutcomeRequest
import com.altatix.client.request.InlineSuggestRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class InlineRoutes(
    private val service: InlineService,
) {
    /**
     * Only suggest and outcome read a request body; the other six handlers take no input from the
     * request.
     */
    fun registerRoutes(route: Route) {
        route.get("/api/inline/status") {
            call.respondBody(service.status())
        }

        route.post("/api/inline/install") {
            call.respondBody(service.install())
        }

        route.post("/api/inline/start") {
            call.respondBody(service.start())
        }

        route.post("/api/inline/sign-in") {
            call.respondBody(service.signIn())
        }

        route.post("/api/inline/sign-in/finish") {
            call.respondBody(service.signInFinish())
        }

        route.post("/api/inline/sign-out") {
            call.respondBody(service.signOut())
        }

        // Suggest passes Int.MAX_VALUE as the second receiveBody argument, while outcome uses the
        // one-argument form.
        route.post("/api/inline/suggest") {
            call.respondBody(
                service.suggest(
                    call.receiveBody(InlineSuggestRequest::class.java, Int.MAX_VALUE)
                )
            )
        }

        // Any return value of service.outcome is ignored; the reply is {"ok": true} whenever
        // outcome returns without throwing.
        route.post("/api/inline/outcome") {
            service.outcome(call.receiveBody(InlineOutcomeRequest::class.java))
            call.respondBody(mapOf("ok" to true))
        }
    }
}
