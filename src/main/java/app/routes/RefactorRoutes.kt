/*
 * Maps HTTP endpoints onto RefactorService calls: each handler decodes the request body and any
 * path parameter, calls one service method and sends back its result. The two streaming rename
 * routes instead pass the progress object from the service to ResponseWriter, which writes each
 * payload under a fixed event name. Operations are addressed by a token path segment, while plans
 * and change sets are addressed by an id segment.
 */
package app.routes

import app.service.RefactorService
import com.altatix.client.request.ApplyPlanRequest
import com.altatix.client.request.FindTextRequest
import com.altatix.client.request.OperationPlanRequest
import com.altatix.client.request.OperationRequest
import com.altatix.client.request.PrepareRenameRequest
import com.altatix.client.request.RenameRequest
import com.altatix.client.request.ReplaceRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/** Registers the refactoring and text-search routes, including the two streaming rename endpoints, delegating to [RefactorService]. */
class RefactorRoutes(private val service: RefactorService) {

    /**
     * Declared as a Route extension inside the class, so callers need a RefactorRoutes instance as
     * a receiver, for example with(routes) { registerRoutes() } inside a routing block.
     */
    fun Route.registerRoutes() {
        post("/api/refactor/rename/prepare") {
            call.respond(service.prepareRename(call.receive(PrepareRenameRequest::class.java, Int.MAX_VALUE)))
        }
        post("/api/refactor/rename/related") {
            val request = call.receive(RenameRequest::class.java, Int.MAX_VALUE)
            val progress = service.relatedRenames(request)
            // Payloads from this stream are sent under the event name "related", while the route
            // below uses "plan", so a client can tell the two streams apart by that name.
            ResponseWriter.respondStream(call, progress) { sink, payload -> sink.send("related", payload) }
        }
        post("/api/refactor/rename/stream") {
            val request = call.receive(RenameRequest::class.java, Int.MAX_VALUE)
            val progress = service.renameProgress(request)
            ResponseWriter.respondStream(call, progress) { sink, payload -> sink.send("plan", payload) }
        }
        post("/api/refactor/rename") {
            call.respond(service.rename(call.receive(RenameRequest::class.java, Int.MAX_VALUE)))
        }
        post("/api/refactor/replace") {
            call.respond(service.replace(call.receive(ReplaceRequest::class.java, Int.MAX_VALUE)))
        }
        post("/api/search/text") {
            call.respond(service.searchText(call.receive(FindTextRequest::class.java, Int.MAX_VALUE)))
        }
        // Generic frontend operations: offers, inspect and plan.
        post("/api/refactor/operations/offers") {
            call.respond(service.operationOffers(call.receive(OperationRequest::class.java, Int.MAX_VALUE)))
        }
        post("/api/refactor/operations/inspect") {
            call.respond(service.operationInspect(call.receive(OperationRequest::class.java, Int.MAX_VALUE)))
        }
        post("/api/refactor/operations/{token}/plan") {
            // A missing token becomes an empty string rather than null, so the service always gets
            // a non-null value; the id routes below follow the same rule.
            val token = call.parameters["token"].orEmpty()
            call.respond(service.operationPlan(token, call.receive(OperationPlanRequest::class.java)))
        }
        get("/api/refactor/plans/{id}") {
            call.respond(service.getPlan(call.parameters["id"].orEmpty()))
        }
        post("/api/refactor/plans/{id}/apply") {
            call.respond(
                service.applyPlan(call.parameters["id"].orEmpty(), call.receive(ApplyPlanRequest::class.java)),
            )
        }
        post("/api/refactor/sets/{id}/undo") {
            call.respond(service.undo(call.parameters["id"].orEmpty()))
        }
    }
}
