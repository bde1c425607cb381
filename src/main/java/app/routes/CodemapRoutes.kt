package app.routes

import com.altatix.client.request.HealthInputRequest
import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.request.InspectFocusRequest
import com.altatix.client.request.InspectSummarizeRequest
import com.altatix.client.request.KnowledgeHideRequest
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.flow.map

/** Registers the codemap HTTP routes and its two live WebSocket streams. */
class CodemapRoutes(private val service: CodemapService) {
  fun Route.routes() {
    get("/api/codemap") {
      val level = call.queryParam("level").ifBlank { "module" }
      // A blank level defaults to "module"; any other value except "file" is rejected with 400.
      if (level != "module" && level != "file") throw HttpStatusException(400, "level is module or file")
      // A missing or non-numeric limit falls back to 300. Stale data is requested only when the
      // value is exactly "true".
      call.respond(service.codemap(level, call.queryParam("scope"), call.queryParam("limit").toIntOrNull() ?: 300, call.queryParam("stale") == "true"))
    }
    get("/api/codemap/file") {
      call.respond(service.file(call.queryParam("path")) ?: throw HttpStatusException(404, "That file is not on the map"))
    }
    get("/api/codemap/inspect") {
      call.respond(service.inspect(call.queryParam("path"), call.queryParam("folder") == "true", call.queryParam("section").ifBlank { "what" }, call.queryParam("stale") == "true"))
    }
    post("/api/codemap/inspect/focus") {
      val body = call.receive(InspectFocusRequest::class.java)
      call.respond(service.focus(body.path, body.folder, body.focus))
    }
    post("/api/codemap/inspect/summarize") {
      val body = call.receive(InspectSummarizeRequest::class.java)
      call.respond(service.summarize(body.path, body.folder))
    }
    post("/api/codemap/inspect/summarize/stop") {
      val body = call.receive(InspectSummarizeRequest::class.java)
      // The reply always reports stopped once the call returns, whether or not a summary was
      // running.
      service.stopSummarize(body.path, body.folder)
      call.respond(mapOf("stopped" to true))
    }
    get("/api/codemap/path") {
      call.respond(service.path(call.queryParam("from"), call.queryParam("to")))
    }
    get("/api/codemap/tour") {
      call.respond(service.tour())
    }
    get("/api/codemap/search") {
      // Search returns 12 results unless a numeric limit is given.
      call.respond(service.search(call.queryParam("q"), call.queryParam("limit").toIntOrNull() ?: 12))
    }
    get("/api/codemap/explain") {
      call.respond(service.explain())
    }
    post("/api/codemap/explain") {
      call.respond(service.startExplain())
    }
    post("/api/codemap/explain/stop") {
      call.respond(service.stopExplain())
    }
    get("/api/codemap/start") {
      call.respond(service.start())
    }
    get("/api/codemap/overview") {
      call.respond(service.overview())
    }
    get("/api/codemap/overview/patterns") {
      call.respond(service.patterns())
    }
    get("/api/codemap/overview/people") {
      // Sends an empty apps map instead of null so the client always receives the same shape.
      call.respond(service.people() ?: mapOf("apps" to emptyMap<String, String>()))
    }
    get("/api/codemap/overview/guide") {
      val path = call.queryParam("path")
      val text = service.guide(path) ?: throw HttpStatusException(404, "That is not one of the repository's AI rule files")
      call.respond(mapOf("path" to path, "text" to text))
    }
    webSocketRoute("/api/codemap/overview/live", outboxPolicy) {
      forwardFlow(service.overviewUpdates().map { revision -> mapOf("revision" to revision) })
      // Keeps the handler running until the socket closes, so forwarding continues for the whole
      // session.
      awaitClosed()
    }
    get("/api/codemap/health") {
      call.respond(service.health())
    }
    post("/api/codemap/health/refresh") {
      call.respond(service.refreshHealth())
    }
    post("/api/codemap/health/input") {
      call.respond(service.addHealthInput(call.receive(HealthInputRequest::class.java).text))
    }
    post("/api/codemap/health/input/remove") {
      call.respond(service.removeHealthInput(call.receive(HealthInputRequest::class.java).id))
    }
    webSocketRoute("/api/codemap/health/live", outboxPolicy) {
      forwardFlow(service.healthUpdates().map { revision -> mapOf("revision" to revision) })
      awaitClosed()
    }
    post("/api/codemap/health/ruling") {
      call.respond(service.ruling(call.receive(HealthRulingRequest::class.java)))
    }
    post("/api/codemap/overview/explain") {
      val part = call.queryParam("part")
      val fresh = call.queryParam("fresh") == "true"
      call.respond(service.explainOverview(part, fresh))
    }
    post("/api/codemap/knowledge/build") {
      call.respond(service.buildKnowledge())
    }
    post("/api/codemap/knowledge/build/stop") {
      service.stopBuild()
      call.respond(mapOf("stopped" to true))
    }
    post("/api/codemap/knowledge/hide") {
      call.respond(service.hideKnowledge(call.receive(KnowledgeHideRequest::class.java).id))
    }
    get("/api/codemap/domains") {
      call.respond(service.domains())
    }
    post("/api/codemap/domains") {
      call.respond(service.updateDomains())
    }
    get("/api/codemap/impact") {
      val symbol = call.queryParam("symbol")
      // With a symbol, this reports one function's impact, or 404 if it is unknown. Otherwise it
      // compares a range, passing blank base or head as null.
      if (symbol.isNotBlank()) {
        call.respond(service.impact(symbol) ?: throw HttpStatusException(404, "That function is not in the index"))
      } else {
        val base = call.queryParam("base").takeIf { it.isNotBlank() }
        val head = call.queryParam("head").takeIf { it.isNotBlank() }
        call.respond(service.impactRange(base, head))
      }
    }
  }

  private companion object {
    /**
     * Both live streams share this policy; on overflow the oldest queued message is dropped. Each
     * message carries only a revision, so a later one still reaches the client.
     */
    val outboxPolicy = OutboxPolicy(4, 64 * 1024L, Overflow.DROP_OLDEST)
  }
}
