package app.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.nio.file.Path

class BuildGraphRoutes(
  private val graphService: BuildGraphService,
  private val pathProvider: () -> Path?,
  private val projectFiles: suspend () -> List<String>
) {
  fun registerRoute(route: Route) {
    route.get("/api/build-graph") {
      // With no path there is nothing to graph, so the request fails with 409 before projectFiles
      // runs.
      val path = pathProvider()
        ?: throw HttpStatusException(409, "Open a folder to see its build graph.")
      call.respondResult(graphService.buildGraph(path, projectFiles()))
    }
  }
}
