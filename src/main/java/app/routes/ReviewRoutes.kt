package app.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.get

class ReviewRoutes(private val service: GitReviewService) {

    /**
     * Declared as an extension on Route, so it can only be called with a Route receiver, and the
     * three GET handlers are added under that route.
     */
    fun Route.registerRoutes() {
        get("/api/review") {
            // A blank base or head value becomes null, so service.review gets null rather than an
            // empty string.
            val baseRef = call.queryParam("base").takeUnless { it.isBlank() }
            val headRef = call.queryParam("head").takeUnless { it.isBlank() }
            call.respond(service.review(baseRef, headRef))
        }

        get("/api/review/cases") {
            val baseSpec = call.queryParam("base").takeUnless { it.isBlank() }
            val headSpec = call.queryParam("head").takeUnless { it.isBlank() }
            call.respond(service.cases(baseSpec, headSpec))
        }

        get("/api/review/diff") {
            // Unlike the two routes above, base, head and path are passed to service.diff as
            // given, blank included; only basePath turns null when blank.
            val baseRef = call.queryParam("base")
            val headRef = call.queryParam("head")
            val path = call.queryParam("path")
            val basePath = call.queryParam("basePath").takeUnless { it.isBlank() }
            call.respond(service.diff(baseRef, headRef, path, basePath))
        }
    }
}
