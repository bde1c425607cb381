/*
 * Exposes one POST endpoint that reads a DataText request body and responds with the result of
 * DataTreeHandler.process on it.
 */
package app.routes

import com.altatix.client.datatree.DataText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

class CodemapDataTreeRoutes {

    fun registerRoutes(route: Route) {
        route.post("/api/codemap/data-tree") {
            val text = receive(call, DataText::class.java, 20_000_000)
            respond(call, DataTreeHandler.process(text))
        }
    }
}
