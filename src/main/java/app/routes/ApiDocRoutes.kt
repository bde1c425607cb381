/*
 * Exposes an ApiDocManager over HTTP. Each handler reads its input from query parameters or a
 * deserialized request body, passes it to one manager method and sends back what that method
 * returns. All handlers except export pass the result to respondResult. Export writes raw text
 * with its own content type and a download header. None of these paths answer until registerRoutes
 * has been called on a Route.
 */
package app.routes

import com.altatix.apidoc.ApiDocManager
import com.altatix.client.request.ApiDocRequest
import com.altatix.client.request.ApiSpecImportRequest
import com.altatix.client.request.OperationDescriptionRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class ApiDocRoutes(private val manager: ApiDocManager) {
    fun registerRoutes(route: Route) {
        route.get("/api/apidoc/specs") {
            call.respondResult(manager.listSpecs())
        }
        route.post("/api/apidoc/generate") {
            val request = call.receive(ApiDocRequest::class.java)
            call.respondResult(manager.generate(request))
        }
        route.post("/api/apidoc/import") {
            val request = call.receive(ApiSpecImportRequest::class.java, 2000000)
            call.respondResult(manager.importSpec(request))
        }
        route.get("/api/apidoc/routes") {
            // A missing file parameter becomes an empty string, so listRoutes receives "" rather
            // than null.
            val file = call.request.queryParameters["file"].orEmpty()
            call.respondResult(manager.listRoutes(file))
        }
        route.get("/api/apidoc/endpoints") {
            call.respondResult(manager.listEndpoints())
        }
        route.get("/api/apidoc/pages") {
            call.respondResult(manager.listPages())
        }
        route.get("/api/apidoc/contract") {
            // Either side may arrive as an empty string, because this handler does not check that
            // base or head was given.
            val base = call.request.queryParameters["base"].orEmpty()
            val head = call.request.queryParameters["head"].orEmpty()
            call.respondResult(manager.compareContract(base, head))
        }
        route.post("/api/apidoc/description") {
            val request = call.receive(OperationDescriptionRequest::class.java)
            call.respondResult(manager.describeOperation(request))
        }
        route.post("/api/apidoc/export") {
            // The value is put unchecked into the filename and the content-type choice below.
            val format = call.request.queryParameters["format"] ?: "json"
            val request = call.receive(ApiDocRequest::class.java)
            val body = manager.export(request, format)
            call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"openapi.$format\"")
            // Only the exact value "yaml" selects application/yaml. For example, "yml" is labelled
            // JSON while the download is still named openapi.yml.
            val type = if (format == "yaml") ContentType.parse("application/yaml") else ContentType.Application.Json
            call.respondText(body, type)
        }
    }
}
