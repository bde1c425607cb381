/*
 * Exposes HTTP endpoints under /api/infra that read query parameters or a request body and hand
 * them to RootService, TerraformStateStore or RegistrySearchService. Each result goes back through
 * call.respond. The handlers share no state beyond the three injected services, and none of them
 * is reachable until registerRoutes has been called on a Route.
 */
package app.routes

import com.altatix.client.request.cloud.TerraformStateRequest
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class InfraRoutes(
    private val rootService: RootService,
    private val stateStore: TerraformStateStore,
    private val registryService: RegistrySearchService
) {
    fun registerRoutes(route: Route) {
        route.get("/api/infra/registry/search") {
            val q = call.parameter("q")
            // The "provider" query parameter is passed to searchRegistry as its namespace
            // argument.
            val provider = call.parameter("provider")
            val offset = call.parameter("offset")
            val result = registryService.searchRegistry(
                query = q,
                namespace = provider,
                offset = offset
            )
            call.respond(result)
        }
        route.get("/api/infra/registry/module") {
            val source = call.parameter("source")
            val constraint = call.parameter("constraint")
            val installed = call.parameter("installed")
            // Module lookup goes through searchModules rather than searchRegistry, and all three
            // parameters are forwarded unchanged.
            val result = registryService.searchModules(
                source = source,
                constraint = constraint,
                installed = installed
            )
            call.respond(result)
        }
        route.get("/api/infra/roots") {
            val result = rootService.listRoots()
            call.respond(result)
        }
        route.get("/api/infra/root-for") {
            val file = call.parameter("file")
            val root = rootService.rootForFile(file)
            // The root is wrapped under a "root" key instead of being sent bare.
            call.respond(mapOf("root" to root))
        }
        route.post("/api/infra/state") {
            // The second argument to receive is 4000 * 1024, which is 4,096,000.
            val request = call.receive(TerraformStateRequest::class.java, 4000 * 1024)
            val result = stateStore.fetchState(request)
            call.respond(result)
        }
        route.get("/api/infra/diagram") {
            val root = call.parameter("root")
            val diagram = rootService.diagramFor(root)
            // A null from diagramFor becomes a StatusException carrying 404, so respond is never
            // reached in that case.
            if (diagram == null) throw StatusException(404, "No Terraform root module at that directory")
            call.respond(diagram)
        }
    }
}
