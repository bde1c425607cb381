package app.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.LocalDate

/**
 * `/api/github/week/retro`: GET builds the whole retro, POST only the `part` query
 * parameters; both take the optional `end` date and `days` count.
 */
class GithubRetroRoutes(
    private val retroService: RetroService,
) {
    fun registerRoutes(route: Route) {
        route.get("/api/github/week/retro") {
            val end = parseEndDate(call)
            val days = parseDays(call)
            call.respond(retroService.weekRetro(end, days))
        }

        route.post("/api/github/week/retro") {
            val end = parseEndDate(call)
            val days = parseDays(call)
            // Each repeated `part` parameter becomes one list entry; when none are sent an empty
            // list is passed, never null.
            val parts = call.request.queryParameters.getAll("part").orEmpty()
            call.respond(retroService.weekRetroForParts(end, days, parts))
        }
    }

    // A blank `end` means no end date; an unparsable one is rejected.
    private fun parseEndDate(call: ApplicationCall): LocalDate? {
        val end = call.queryParam("end")
        return if (end.isBlank()) {
            null
        } else {
            // The parse failure becomes null so the elvis raises ApiException, which names the
            // expected ISO date format.
            runCatching { LocalDate.parse(end) }.getOrNull()
                ?: throw ApiException("GITHUB_WEEK", "`end` is a date like 2026-11-23.")
        }
    }

    /**
     * Missing or non-numeric `days` falls back to 7; zero and negative numbers pass through.
     */
    private fun parseDays(call: ApplicationCall): Int =
        call.queryParam("days").toIntOrNull() ?: 7
}
