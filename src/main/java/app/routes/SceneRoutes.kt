/*
 * Exposes the scene API as Ktor routes, each of which reads a query parameter, path parameter or
 * request body and hands it to the SceneClient. Most handlers wrap that call in
 * transactionRunner.transaction. The evidence, services and function routes call the client
 * directly. Every handler writes its result with ResponseWriter.respond only after the transaction
 * block has returned.
 */
package app.routes

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.SequenceDiagram
import com.altatix.scene.evidence.EvidenceRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

// Scene HTTP routes: infra, walk runs, functions, the tour, impact,
// schema, history, traces, evidence, services and sequence diagrams.
class SceneRoutes(
    private val sceneService: SceneClient,
    private val transactionRunner: TransactionRunner,
) {
    /**
     * Because this is a member extension of Route, callers must have this SceneRoutes instance in
     * scope as a receiver, for example with(sceneRoutes) { route.registerRoutes() }.
     */
    fun Route.registerRoutes() {
        get("/api/scene/infra") {
            val items = transactionRunner.transaction {
                val root = call.parameter("root")
                sceneService.findRoot(root)
            }
            ResponseWriter.respond(call, items)
        }
        post("/api/scene/run") {
            val scene = transactionRunner.transaction {
                // The body is parsed inside the transaction block, so a malformed request fails
                // within that block rather than before it opens.
                val request = ResponseWriter.receive(call, WalkEvalRequest::class.java)
                sceneService.evaluateWalk(request)
            }
            ResponseWriter.respond(call, scene)
        }
        get("/api/scene/function") {
            val symbol = call.parameter("symbol")
            // Runs outside the transaction runner.
            val items = sceneService.findBySymbol(symbol)
            ResponseWriter.respond(call, items)
        }
        get("/api/scene/tour") {
            val items = transactionRunner.transaction { sceneService.loadTour() }
            ResponseWriter.respond(call, items)
        }
        get("/api/scene/impact") {
            val items = transactionRunner.transaction {
                // Blank values become null, so ?base=&head=main passes null and "main" to impact.
                val baseComponent = call.parameter("base").takeIf { it.isNotBlank() }
                val headComponent = call.parameter("head").takeIf { it.isNotBlank() }
                val symbol = call.parameter("symbol").takeIf { it.isNotBlank() }
                sceneService.impact(baseComponent, headComponent, symbol)
            }
            ResponseWriter.respond(call, items)
        }
        get("/api/scene/schema") {
            val items = transactionRunner.transaction {
                val root = call.parameter("root")
                sceneService.loadSchema(root)
            }
            ResponseWriter.respond(call, items)
        }
        get("/api/scene/history") {
            val items = transactionRunner.transaction { sceneService.loadHistory() }
            ResponseWriter.respond(call, items)
        }
        get("/api/scene/trace/{id}") {
            // A missing id is turned into an empty string by orEmpty rather than rejected here.
            val items = transactionRunner.transaction { sceneService.loadTrace(call.parameters["id"].orEmpty()) }
            ResponseWriter.respond(call, items)
        }
        post("/api/scene/evidence") {
            // Unlike the sequence route, this body is read outside any transaction, and
            // recordEvidence below is not wrapped either. The same 4_000_000 argument is passed
            // here as in the sequence route.
            val request = ResponseWriter.receive(
                call, EvidenceRequest::class.java,
                4_000_000,
            )
            val recorded = sceneService.recordEvidence(request)
            ResponseWriter.respond(call, recorded)
        }
        get("/api/scene/services") {
            // Lists services without a transaction, unlike the neighbouring source lookup.
            val items = sceneService.listServices()
            ResponseWriter.respond(call, items)
        }
        get("/api/scene/services/scene") {
            val items = transactionRunner.transaction {
                sceneService.loadSource(call.parameter("source"))
            }
            ResponseWriter.respond(call, items)
        }
        post("/api/scene/sequence") {
            val scene = transactionRunner.transaction {
                // The diagram is received inside the transaction, so the transaction block also
                // covers body parsing.
                val diagram = ResponseWriter.receive(
                    call, SequenceDiagram::class.java,
                    4_000_000,
                )
                sceneService.renderSequence(diagram)
            }
            ResponseWriter.respond(call, scene)
        }
    }
}
