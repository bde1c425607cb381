/*
 * Exposes agent-dashboard data over HTTP by mapping each GET or POST path onto one of five
 * injected services and responding with whatever that service returns. Handlers that filter share
 * the query parsing in parseFilters and parseLimit, so every filtered endpoint reads range, agent
 * and package the same way.
 */
package app.routes

import com.altatix.client.request.AgentNoteDraftRequest
import com.altatix.client.request.AgentNoteRequest
import com.altatix.client.request.AuthorInsightsRequest
import com.altatix.dashboard.DashboardRange
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Holds no state of its own beyond the services, so one instance can register its routes on any
 * Route.
 */
class AgentDashboardRoutes(
    private val dashboardService: AgentDashboardService,
    private val notesService: NotesService,
    private val readingService: ReadingService,
    private val draftService: NoteDraftService,
    private val correctionsService: CorrectionsService,
) {
    /**
     * Ktor prefers literal segments over the {card} parameter, so paths such as notes, reading and
     * range reach their own handlers rather than the card switch.
     */
    fun registerRoutes(route: Route) {
        route.get("/api/dashboard/agents/notes") {
            call.respond(notesService.fetch())
        }
        route.post("/api/dashboard/agents/notes") {
            val body = call.receive(AgentNoteRequest::class.java, 64000)
            call.respond(notesService.save(body))
        }
        route.post("/api/dashboard/agents/notes/draft") {
            // Filters come from the query string, while the draft request comes from the body.
            val (range, agent, pkg) = call.parseFilters()
            val req = call.receive(AgentNoteDraftRequest::class.java, 64000)
            call.respond(draftService.draft(range, agent, pkg, req))
        }
        route.get("/api/dashboard/agents/reading") {
            val (range, agent, pkg) = call.parseFilters()
            call.respond(readingService.load(range, agent, pkg))
        }
        route.post("/api/dashboard/agents/reading") {
            val (range, agent, pkg) = call.parseFilters()
            val req = call.receive(AuthorInsightsRequest::class.java, 64000)
            // Only the prompt field of the request body reaches the reading service.
            call.respond(readingService.generate(range, agent, pkg, req.prompt))
        }
        route.post("/api/dashboard/agents/corrections/read") {
            val (range, agent, pkg) = call.parseFilters()
            // The limit here follows the same clamping and default as the card endpoints.
            call.respond(correctionsService.markRead(range, agent, pkg, call.parseLimit()))
        }
        route.get("/api/dashboard/agents/range") {
            // The base and head values are passed through without parsing.
            call.respond(dashboardService.compareRange(call.queryParam("base"), call.queryParam("head")))
        }
        route.get("/api/dashboard/agents/{card}") {
            val (range, agent, pkg) = call.parseFilters()
            val limit = call.parseLimit()
            // A missing card parameter becomes an empty string, which falls through to the else
            // branch and yields a 404.
            val result = when (val card = call.parameters["card"] ?: "") {
                "overview" -> dashboardService.overview(range, agent, packageFilter = pkg)
                "errors" -> dashboardService.errors(range, agent, packageFilter = pkg)
                "layers" -> dashboardService.layers(range, agent, packageFilter = pkg)
                "survival" -> dashboardService.survival(range, agent, limit = limit, packageFilter = pkg)
                "edit-failures" -> dashboardService.editFailures(range, agent, limit = limit, packageFilter = pkg)
                "activity" -> dashboardService.activity(range, agent, packageFilter = pkg)
                "rhythm" -> dashboardService.rhythm(range, agent, packageFilter = pkg)
                "questions" -> dashboardService.questions(range, agent, limit = limit, packageFilter = pkg)
                "files" -> dashboardService.files(range, agent, limit = limit, packageFilter = pkg)
                "packages" -> dashboardService.packages(range, agent)
                "cost" -> dashboardService.cost(range, agent, limit = limit, packageFilter = pkg)
                "tools" -> dashboardService.tools(range, agent, limit = limit, packageFilter = pkg)
                "commands" -> dashboardService.commands(range, agent, limit = limit, packageFilter = pkg)
                "prompts" -> dashboardService.prompts(range, agent, limit = limit, packageFilter = pkg)
                "corrections" -> dashboardService.corrections(range, agent, limit = limit, packageFilter = pkg)
                else -> throw DashboardRequestException(
                    code = "DASHBOARD_UNKNOWN_CARD",
                    message = "No such card: $card.",
                    status = 404,
                )
            }
            call.respond(result)
        }
    }

    private fun ApplicationCall.parseFilters(): Triple<DashboardRange, String?, String?> {
        val range = DashboardRange.parse(queryParam("range"))
        // A blank agent becomes null, so an empty agent= behaves like an absent one.
        val agent = queryParam("agent").ifBlank { null }
        // The package value is not blank-checked: an absent parameter gives null, but package=
        // gives an empty string.
        val pkg = request.queryParameters["package"]
        return Triple(range, agent, pkg)
    }

    /**
     * For example, "500" becomes 200, "0" becomes 1, and " 20 " becomes 20 after trimming;
     * non-numeric input falls back to 15.
     */
    private fun ApplicationCall.parseLimit(): Int =
        queryParam("limit").trim().toIntOrNull()?.coerceIn(1, 200) ?: 15

    private companion object
}
