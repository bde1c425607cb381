/*
 * Maps seven POST endpoints under /api/completion onto one shared CompletionService. Each handler
 * reads a typed body with receiveBody, passes it to the handle overload picked by the request's
 * type, and writes the result with respondBody, in that order within one call.
 */
package app.routes

import com.altatix.client.request.CompletionChosenRequest
import com.altatix.client.request.CompletionRequest
import com.altatix.client.request.CompletionResolveRequest
import com.altatix.client.request.HighlightRequest
import com.altatix.client.request.HoverRequest
import com.altatix.client.request.InlayHintRequest
import com.altatix.client.request.SignatureRequest

import io.ktor.server.routing.Route
import io.ktor.server.routing.post

class CompletionRoutes(
    private val service: CompletionService
) {
    /**
     * The endpoints exist only after this runs against a Route, and each path is added under that
     * route's own prefix.
     */
    fun registerRoutes(route: Route) {
        route.post("/api/completion") {
            val request = call.receiveBody(CompletionRequest::class.java, Int.MAX_VALUE)
            val result = service.handle(request)
            call.respondBody(result)
        }
        route.post("/api/completion/resolve") {
            // This route and the chosen route omit the Int.MAX_VALUE argument that the other five
            // pass, so receiveBody is called without it here.
            val request = call.receiveBody(CompletionResolveRequest::class.java)
            val result = service.handle(request)
            call.respondBody(result)
        }
        route.post("/api/completion/chosen") {
            val request = call.receiveBody(CompletionChosenRequest::class.java)
            // Any value handle returns is dropped, and the client gets the fixed ok map once
            // handle returns without throwing.
            service.handle(request)
            call.respondBody(mapOf("ok" to true))
        }
        route.post("/api/completion/signature") {
            val request = call.receiveBody(SignatureRequest::class.java, Int.MAX_VALUE)
            val result = service.handle(request)
            call.respondBody(result)
        }
        route.post("/api/completion/hover") {
            val request = call.receiveBody(HoverRequest::class.java, Int.MAX_VALUE)
            val result = service.handle(request)
            call.respondBody(result)
        }
        route.post("/api/completion/highlights") {
            val request = call.receiveBody(HighlightRequest::class.java, Int.MAX_VALUE)
            val result = service.handle(request)
            call.respondBody(result)
        }
        route.post("/api/completion/inlay-hints") {
            val request = call.receiveBody(InlayHintRequest::class.java, Int.MAX_VALUE)
            val result = service.handle(request)
            call.respondBody(result)
        }
    }
}
