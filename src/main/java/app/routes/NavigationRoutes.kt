/*
 * Exposes a NavigationService over HTTP under /api/navigation. installRoutes attaches eleven
 * handlers to a caller-supplied Ktor Route: ten POST handlers each build a typed request object
 * with receive, pass it to one service method and send the result through respond. The single GET
 * handler takes a path parameter instead of a request body. The class keeps no state apart from
 * the shared service.
 */
package app.routes

import com.altatix.client.request.HeaderSourceRequest
import com.altatix.client.request.HierarchyExpandRequest
import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.InactiveRegionsRequest
import com.altatix.client.request.NavigationRequest

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class NavigationRoutes(private val service: NavigationService) {

    /**
     * Nothing is served at these paths until this has been called on a route.
     */
    fun installRoutes(route: Route) {
        route.post("/api/navigation/definition") {
            val request = receive(call, NavigationRequest::class.java)
            respond(call, service.definition(request))
        }
        route.post("/api/navigation/implementation") {
            val request = receive(call, NavigationRequest::class.java)
            respond(call, service.implementation(request))
        }
        route.post("/api/navigation/type-definition") {
            val request = receive(call, NavigationRequest::class.java)
            respond(call, service.typeDefinition(request))
        }
        route.post("/api/navigation/super") {
            val request = receive(call, NavigationRequest::class.java)
            respond(call, service.superNavigation(request))
        }
        route.post("/api/navigation/hierarchy") {
            val request = receive(call, HierarchyRequest::class.java)
            respond(call, service.hierarchy(request))
        }
        // This route uses its own request type rather than the HierarchyRequest from the route
        // above.
        route.post("/api/navigation/hierarchy/expand") {
            val request = receive(call, HierarchyExpandRequest::class.java)
            respond(call, service.expandHierarchy(request))
        }
        route.post("/api/navigation/usages") {
            val request = receive(call, NavigationRequest::class.java)
            respond(call, service.usages(request))
        }
        // This takes the same NavigationRequest as the plain usages route but calls usagesIndex.
        route.post("/api/navigation/usages/index") {
            val request = receive(call, NavigationRequest::class.java)
            respond(call, service.usagesIndex(request))
        }
        // GET has no body, so the path comes from the call through parameter.
        route.get("/api/navigation/source") {
            respond(call, service.source(parameter(call, "path")))
        }
        route.post("/api/navigation/switch-header-source") {
            val request = receive(call, HeaderSourceRequest::class.java)
            respond(call, service.switchHeaderSource(request))
        }
        route.post("/api/navigation/inactive-regions") {
            val request = receive(call, InactiveRegionsRequest::class.java)
            respond(call, service.inactiveRegions(request))
        }
    }
}
