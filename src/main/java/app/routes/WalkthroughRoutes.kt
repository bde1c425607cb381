/*
 * Maps the walkthrough and diagram HTTP endpoints onto WalkthroughService calls, reading the
 * symbol and options from query parameters or request bodies. Most lookup endpoints turn a null
 * service result into a 404 through HttpStatusException, while the entries and inputs endpoints
 * respond with whatever the service returns. POST /api/walkthrough streams WalkEvent objects:
 * runWalkthrough gets a stop check and a send function that share a broken flag and a last-send
 * timestamp, so one failed write ends all sending and tells the walk to stop.
 */
package app.routes

import com.altatix.client.request.FlowDrawRequest
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.request.WalkthroughRequest
import com.altatix.client.response.WalkEvent
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class WalkthroughRoutes(private val service: WalkthroughService) {

    fun registerRoutes(route: Route) {
        route.get("/api/walkthrough/structure") {
            val symbol = call.queryParam("symbol")
            val response = service.getStructure(symbol)
                ?: throw HttpStatusException(404, "That function is not in the index")
            call.respond(response)
        }
        route.get("/api/diagram/sequence") {
            val symbol = call.queryParam("symbol")
            // A depth that is missing or not a whole number, such as "deep", falls back to 6.
            val depth = call.queryParam("depth").toIntOrNull() ?: 6
            val diagram = service.getSequenceDiagram(symbol, depth)
                ?: throw HttpStatusException(404, "That function is not in the index")
            call.respond(diagram)
        }
        route.get("/api/diagram/entries") {
            call.respond(service.getDiagramEntries())
        }
        route.get("/api/walkthrough/inputs") {
            val symbol = call.queryParam("symbol")
            call.respond(service.getWalkInputs(symbol))
        }
        route.post("/api/diagram/sequence/ai") {
            val request = call.receive<FlowDrawRequest>()
            val diagram = service.getSequenceDiagramAi(request.symbol, request.focus, request.fresh)
                ?: throw HttpStatusException(404, "That function is not in the index")
            call.respond(diagram)
        }
        route.get("/api/diagram/activity") {
            val symbol = call.queryParam("symbol")
            val diagram = service.getActivityDiagram(symbol)
                ?: throw HttpStatusException(404, "That function is not in the index")
            call.respond(diagram)
        }
        route.get("/api/walkthrough/journey") {
            val symbol = call.queryParam("symbol")
            val name = call.queryParam("name")
            val response = service.getValueJourney(symbol, name)
                ?: throw HttpStatusException(404, "That function is not in the index")
            call.respond(response)
        }
        route.post("/api/walkthrough/evaluate") {
            val request = call.receive<WalkEvalRequest>()
            val evaluation = service.evaluateWalk(request)
                ?: throw HttpStatusException(404, "That function is not in the index")
            call.respond(evaluation)
        }

        route.post("/api/walkthrough") {
            val request = call.receive<WalkthroughRequest>()
            stream(call) { stream ->
                val broken = AtomicBoolean(false)
                // The clock starts when the stream opens, so the first keep-alive can go out only
                // after five idle seconds.
                val lastSent = AtomicLong(System.nanoTime())
                // Sends a keep-alive after five idle seconds; reports whether the client is gone.
                fun shouldStop(): Boolean {
                    if (broken.get()) return true
                    // 5_000_000_000 nanoseconds is five seconds; with the last event at 0 s and a
                    // check at 6 s, a keep-alive is sent. nanoTime is monotonic, so wall-clock
                    // changes do not skew this gap.
                    if (System.nanoTime() - lastSent.get() > 5_000_000_000L) {
                        try {
                            stream.sendKeepAlive()
                            lastSent.set(System.nanoTime())
                        } catch (e: IOException) {
                            broken.set(true)
                        }
                    }
                    return broken.get()
                }
                fun send(event: WalkEvent) {
                    // After a failure, later events are dropped rather than retried.
                    if (broken.get()) return
                    try {
                        stream.send(event.type, event)
                        // Each delivered event restarts the idle timer, so keep-alives fill only
                        // the gaps between events.
                        lastSent.set(System.nanoTime())
                    } catch (e: IOException) {
                        broken.set(true)
                    }
                }
                // Keep-alives are sent only when the service calls the stop check, so a long
                // stretch without checks sends nothing.
                service.runWalkthrough(request, { shouldStop() }, ::send)
            }
        }
    }
}
