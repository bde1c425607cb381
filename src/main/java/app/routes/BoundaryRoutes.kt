/*
 * Serves a GET endpoint that checks the path and line query parameters and asks the manager for
 * the place at that location. It then copies the place's crossings and gaps into response objects
 * for ResponseWriter to send.
 */
package app.routes

import com.altatix.boundary.BoundaryManager
import com.altatix.client.response.BoundaryAtResponse
import com.altatix.client.response.BoundaryCrossingResponse
import com.altatix.client.response.BoundaryGapResponse
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * The boundary query over HTTP: the crossings and gaps at a given file and line.
 */
class BoundaryRoutes(private val manager: BoundaryManager) {

    fun registerRoutes(route: Route) {
        route.get("/api/boundary/at") {
            val path = ResponseWriter.queryParam(call, "path")
            // A blank path is rejected with 400 before the line is read.
            if (path.isBlank()) throw HttpStatusException(400, "path is required")

            // Lines start at 1, so "12" passes, while "0", "-3" or "abc" become null and get a
            // 400.
            val line = ResponseWriter.queryParam(call, "line").toIntOrNull()?.takeIf { it > 0 }
                ?: throw HttpStatusException(400, "line is a line number, from 1")

            val place = manager.placeAt(path, line)
            ResponseWriter.respond(
                call, BoundaryAtResponse(
                    crossings = place.crossings.map {
                        BoundaryCrossingResponse(
                            it.kind, it.direction, it.key, it.file, it.line, it.symbolId, it.confidence, it.code,
                        )
                    },
                    gaps = place.gaps.map {
                        // Each gap is flattened from its end (kind id, key, start and end line,
                        // code), with its reason added.
                        BoundaryGapResponse(
                            it.end.kind.id, it.end.key, it.end.line, it.end.endLine, it.end.code, it.reason,
                        )
                    },
                )
            )
        }
    }
}
