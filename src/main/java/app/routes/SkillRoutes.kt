/*
 * Maps the skill endpoints under /api/skills onto the skill service and fetcher, responding with
 * each call's result. Listing and copying are GET routes, and copy builds its target from query
 * values. Fetching and changing are POST routes that read their bodies only after checking that
 * the content type is JSON.
 */
package app.routes

import com.altatix.cli.controller.tool.LinkRequest
import com.altatix.skills.SkillChange
import com.altatix.skills.SkillLocation
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.contentType
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

internal class SkillRoutes(
    private val skillService: SkillService,
    private val skillFetcher: SkillFetcher,
) {
    fun Route.registerRoutes() {
        get("/api/skills") {
            call.respond(skillService.list())
        }
        get("/api/skills/copy") {
            call.respond(
                skillService.copy(
                    SkillLocation(
                        name = call.parameter("name"),
                        client = call.parameter("client"),
                        scope = call.parameter("scope"),
                    ),
                ),
            )
        }
        post("/api/skills/fetch") {
            // Non-JSON bodies are rejected with status 415 before receive runs, so the fetcher is
            // only reached with a JSON body.
            if (!call.request.contentType().match(ContentType.Application.Json)) {
                throw HttpException(
                    status = HttpStatusCode.UnsupportedMediaType.value,
                    message = "Expected a JSON request.",
                )
            }
            val request = call.receive(LinkRequest::class.java)
            call.respond(skillFetcher.fetchUrl(request.url))
        }
        post("/api/skills/change") {
            // This is the same 415 guard as the fetch route, so a change is only applied from a
            // JSON body.
            if (!call.request.contentType().match(ContentType.Application.Json)) {
                throw HttpException(
                    status = HttpStatusCode.UnsupportedMediaType.value,
                    message = "Expected a JSON request.",
                )
            }
            val change = call.receive(SkillChange::class.java)
            call.respond(skillService.change(change))
        }
    }
}
