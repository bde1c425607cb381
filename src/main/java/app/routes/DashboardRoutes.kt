/*
 * Maps the dashboard's HTTP endpoints onto calls to DashboardService. Most handlers first parse a
 * range from the `range` query value, then pass it along with author, limit and page values and
 * any JSON body. The codebase and author endpoints pick a service method from the `{card}` path
 * segment, and an unknown name gives a 404 that lists the companion's card names. The streaming
 * endpoints ask the service to start a turn, then hand its id to streamTurn, which writes the
 * turn's events in order with their ids. The `/authors/turn` endpoint lets a client that lost the
 * stream resume from the last id it saw.
 */
package app.routes

import com.altatix.client.request.AuthorChatRequest
import com.altatix.client.request.AuthorInsightsRequest
import com.altatix.client.request.AuthorReviewRequest
import com.altatix.client.request.DashboardBranchRequest
import com.altatix.client.request.GitHubAccountRequest
import com.altatix.dashboard.DashboardRange
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

/**
 * Routes for the dashboard, under `/api/dashboard/`.
 */
class DashboardRoutes(private val service: DashboardService) {
    /**
     * Installs every handler on the given route with absolute paths. Nothing here is reachable
     * until this is called.
     */
    fun registerRoutes(route: Route) {
        route.get("/api/dashboard/avatar") {
            val range = DashboardRange.parse(call.param("range"))
            val author = call.param("author")
            val avatar = service.avatar(range, author)
            // With no picture the reply is 204 with an empty body and `no-store`, so the absence
            // is not cached and a picture found later is fetched again.
            if (avatar == null) {
                call.response.header(
                    HttpHeaders.CacheControl, "no-store")
                // Sends zero bytes. A 204 carries no content, so the text/plain type only labels
                // an empty reply.
                call.respondBytes(  statusCode = 204, contentType = "text/plain", bytes = ByteArray(0))
            } else {
                // A found picture may be kept privately by the browser for an hour.
                call.response.header(
                    HttpHeaders.CacheControl, "private, max-age=3600")
                // The content type comes from the found avatar itself.
                call.respondBytes(  statusCode = 200, contentType = avatar.contentType(), bytes = avatar.bytes())
            }
        }
        // Reads the GitHub account linked to the author, with the same range and author query
        // values that the PUT below uses.
        route.get("/api/dashboard/github-account") {
            call.respond(
                service.githubAccount(
                DashboardRange.parse(call.param("range")), call.param("author")))
        }
        route.put("/api/dashboard/github-account") {
            // The body supplies only the login. Range and author still come from the query string.
            val request = call .receiveBody<GitHubAccountRequest>()
            call.respond(
                service.setGithubAccount(
                    DashboardRange.parse(call.param("range")),
                    call.param("author"),
                    request.login))
        }
        // Lists the branches. This is the only route here that takes no query values.
        route.get("/api/dashboard/branches") { call.respond(service.branches()) }
        route.put("/api/dashboard/branch") {
            // The branch name comes from the JSON body, and the service's reply is returned as is.
            call.respond(service.selectBranch(call .receiveBody<DashboardBranchRequest>().name))
        }
        route.get("/api/dashboard/codebase/{card}") {
            val range = DashboardRange.parse(call.param("range"))
            // A missing segment becomes "", which matches no branch and so takes the 404 path.
            val card = call.parameters["card"].orEmpty()
            call.respond(
                when (card) {
                    "pulse" -> service.pulse(range)
                    "hot-spots" -> call.readIntParam("limit")?.let {
                        // With a readable `limit` the two-argument overload is used. Otherwise,
                        // for example `limit=abc` or no limit, the one-argument overload with the
                        // service's own default is used.
                        service.hotSpots(range, it)
                    } ?: service.hotSpots(range)
                    "areas" -> service.areas(range)
                    "contributors" -> call.readIntParam("limit")?.let {
                        // Same rule as hot-spots: a readable `limit` picks the two-argument form,
                        // and anything else falls back to the service's default.
                        service.contributors(range, it)
                    } ?: service.contributors(range)
                    "rhythm" -> service.rhythm(range)
                    "quadrant" -> service.quadrant(range)
                    "coupling" -> service.coupling(range, call.readIntParam("page") ?: 0)
                    "treemap" -> service.treemap(range)
                    "age" -> service.age(range)
                    "risk" -> service.risk(range)
                    "ownership" -> service.ownership(range)
                    "work-mix" -> service.workMix(range)
                    "commit-sizes" -> service.commitSizes(range)
                    "tests" -> service.tests(range)
                    else -> throw ModelException(
                "DASHBOARD_UNKNOWN_CARD",
                "No such card: $card. The cards are ${codebaseCards.joinToString(", ")}.",
                404,
            )
                },
            )
        }
        // Author search. `q` may be blank, and `limit` defaults to 50 when missing or unreadable.
        route.get("/api/dashboard/authors") {
            call.respond(
                service.searchAuthors(
                DashboardRange.parse(call.param("range")),
                call.param("q"),
                call.readIntParam("limit") ?: 50))
        }
        route.get("/api/dashboard/authors/{card}") {
            val range = DashboardRange.parse(call.param("range"))
            // A blank or empty `author=` reaches the service as null, not as an empty string. The
            // same rule is used by every author-scoped handler below.
            val author = call.param("author").takeIf { it.isNotBlank() }
            val card = call.parameters["card"].orEmpty()
            // The dispatch is the `when` itself. The order of authorCards plays no part in which
            // method runs.
            call.respond(
                when (card) {
                    "summary" -> service.summary(range, author)
                    "impact" -> service.impact(range, author, call.readIntParam("limit") ?: 15)
                    "review" -> service.review(range, author)
                    "rework" -> service.rework(range, author, call.readIntParam("limit") ?: 10)
                    "rhythm" -> service.rhythm(range, author)
                    "scores" -> service.scores(range, author)
                    "footprint" -> service.footprint(range, author)
                    "work" -> service.work(range, author)
                    "collaborators" -> service.collaborators(range, author, call.readIntParam("limit") ?: 8)
                    "insights" -> service.insights(range, author)
                    "commits" -> service.commits(
                        range,
                        author,
                        call.readIntParam("limit") ?: 20,
                        call.readIntParam("page") ?: 0,
                        call.param("area").takeIf { it.isNotBlank() },
                        call.param("file").takeIf { it.isNotBlank() },
                        call.param("kind").takeIf { it.isNotBlank() },
                    )
                    "compare" -> service.compare(range, author, call.param("with"))
                    else -> throw ModelException(
                "DASHBOARD_UNKNOWN_CARD",
                "No such card: $card. The cards are ${authorCards.joinToString(", ")}.",
                404,
            )
                },
            )
        }
        // getAll gathers repeated values, so `?person=a&person=b` gives [a, b]. With no `person`
        // the service gets an empty list, never null.
        route.get("/api/dashboard/team") {
            val range = DashboardRange.parse(call.param("range"))
            call.respond(
                service.team(
                    range,
                    call.request.queryParameters.getAll("person").orEmpty(),
                ),
            )
        }
        // Takes the same repeated `person` values as `/team`, but asks for the team's scores
        // instead.
        route.get("/api/dashboard/team/scores") {
            val range = DashboardRange.parse(call.param("range"))
            call.respond(
                service.teamScores(
                    range,
                    call.request.queryParameters.getAll("person").orEmpty(),
                ),
            )
        }
        // Looks up one commit by `sha`, with `limit` defaulting to 200.
        route.get("/api/dashboard/commit") {
            val range = DashboardRange.parse(call.param("range"))
            call.respond(
                service.commit(
                range,
                call.param("sha"),
                call.readIntParam("limit") ?: 200))
        }
        // Without a body the prompt is null, so the service gets no prompt at all rather than a
        // failed parse of an empty body.
        route.post("/api/dashboard/authors/insights") {
            val range = DashboardRange.parse(call.param("range"))
            val prompt =
                if (call.hasRequestBody()) {
                    call.receiveBody<AuthorInsightsRequest>().prompt
                } else {
                    null
                }
            call.respond(service.authorInsights(range, call.param("author").takeIf { it.isNotBlank() }, prompt))
        }
        route.post("/api/dashboard/authors/review") {
            val range = DashboardRange.parse(call.param("range"))
            val request =
                if (call.hasRequestBody()) {
                    call.receiveBody<AuthorReviewRequest>()
                } else {
                    AuthorReviewRequest()
                }
            call.respond(
                service.reviewAuthor(
                range,
                call.param("author").takeIf { it.isNotBlank() },
                request.prompt,
                request.fresh))
        }
        // The streamed counterpart of the review: starts a turn and streams its events.
        route.post("/api/dashboard/authors/review/stream") {
            val range = DashboardRange.parse(call.param("range"))
            val request =
                if (call.hasRequestBody()) {
                    call.receiveBody<AuthorReviewRequest>()
                } else {
                    AuthorReviewRequest()
                }
            // The service returns the new turn's id at once. Streaming from 0 then delivers the
            // whole turn from its first event.
            val turn = service.startReview(
                range,
                call.param("author").takeIf { it.isNotBlank() },
                request.prompt,
                request.fresh,
            )
            streamTurn(call, turn, 0)
        }
        // A question about an author's numbers, answered as a stream of events.
        route.post("/api/dashboard/authors/chat/stream") {
            val range = DashboardRange.parse(call.param("range"))
            // Unlike the review routes, this one always parses a body, so a chat needs its
            // question in JSON.
            val request = call.receiveBody<AuthorChatRequest>()
            val turn = service.startChat(
                range,
                call.param("author").takeIf { it.isNotBlank() },
                request.question,
                request.history,
                request.about,
            )
            streamTurn(call, turn, 0)
        }
        // Follow a turn that is still running, from the event the caller last saw.
        route.get("/api/dashboard/authors/turn") {
            // The `after` query value wins over the Last-Event-ID header, which event-stream
            // clients send on reconnect. For example, a blank `after` with a header of 17 resumes
            // after event 17, and a non-numeric value falls back to 0.
            val after = call.param("after").takeIf { it.isNotBlank() }
                ?: call.request.headers["Last-Event-ID"]
            streamTurn(call, call.param("turn"), after?.toLongOrNull() ?: 0)
        }
        // Takes the same inputs as the chat stream, but replies with the service's result in a
        // single response.
        route.post("/api/dashboard/authors/chat") {
            val range = DashboardRange.parse(call.param("range"))
            val request = call .receiveBody<AuthorChatRequest>()
            call.respond(
                service.chatAuthor(
                    range,
                    call.param("author").takeIf { it.isNotBlank() },
                    request.question,
                    request.history,
                    request.about,
                ),
            )
        }
    }

    /**
     * Surrounding spaces are trimmed, and a value that is missing or not an integer gives null.
     * Callers then use their default, so `limit=abc` is treated like no limit at all.
     */
    // Query values here are optional (range, q, area…): a missing one reads as blank, not a 400.
    private fun ApplicationCall.param(name: String): String = parameter(name)

    /**
     * Example: " 12 " gives 12, and "-3" gives -3. The values "1.5", "" and "99999999999" (beyond
     * Int range) all give null.
     */
    private fun ApplicationCall.readIntParam(name: String): Int? =
        param(name).trim().toIntOrNull()

    /** Attach to a turn and stream what it produces, from `after` onwards. A turn that is no
     * longer available is a 404. */
    private suspend fun streamTurn(call: ApplicationCall, turn: String, after: Long) {
        // A null from turnEvents becomes a 404 before anything is written, so the client gets a
        // status code rather than an empty stream.
        val events =
            service.turnEvents(turn, after)
                ?: throw ModelException(
                    "DASHBOARD_NO_TURN",
                    "That review or answer is no longer available to follow.",
                    404,
                )
        // Each item is split into its id and event. The event is sent under its own type name,
        // carrying the event as its data and the id as the event id. That id is what a client
        // later passes back as `after` or Last-Event-ID.
        call.streamEvents(events) { sink, (id, event) -> sink.emit(event.type, event, id.toString()) }
    }

    /**
     * True when Content-Length parses to more than 0, or when any Transfer-Encoding header is
     * present, since chunked bodies have no length. A length of 0, an unreadable length or no
     * headers at all give false.
     */
    private fun ApplicationCall.hasRequestBody(): Boolean =
        request.headers[HttpHeaders.ContentLength]?.toLongOrNull()?.let { it > 0L } == true || request.headers[
            HttpHeaders.TransferEncoding,
        ] != null

    /**
     * Both lists are used only in error messages. A new card needs a `when` branch to work, and an
     * entry here to be shown in the 404 text.
     */
    companion object {
        /** The codebase cards, as listed when an unknown card is asked for. */
        val codebaseCards: List<String> =
            listOf(
                "pulse",
                "hot-spots",
                "areas",
                "ownership",
                "tests",
                "contributors",
                "rhythm",
                "quadrant",
                "coupling",
                "treemap",
                "age",
                "risk",
                "work-mix",
                "commit-sizes",
            )

        /** The author cards, as listed when an unknown card is asked for. */
        val authorCards: List<String> =
            listOf(
                "summary",
                "rhythm",
                "footprint",
                "work",
                "impact",
                "collaborators",
                "commits",
                "insights",
                "rework",
                "scores",
                "review",
                "compare",
            )
    }
}
