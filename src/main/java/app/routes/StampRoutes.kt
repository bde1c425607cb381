package app.routes

import com.altatix.stamp.StampRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * `/api/stamps`: GET lists the stamps of the `scene` query parameter, POST saves one stamp
 * (request body limited to 4000).
 */
class StampRoutes(
    private val stampService: StampService,
) {
    fun registerRoutes(route: Route) {
        route.get("/api/stamps") {
            val scene = call.queryParam("scene")
            call.respond(stampService.findByScene(scene))
        }

        route.post("/api/stamps") {
            // The 4_000 passed here is the body limit named in the class comment, so change both
            // together.
            val request = call.receive(StampRequest::class.java, 4_000)
            call.respond(stampService.save(request))
        }
    }
}
