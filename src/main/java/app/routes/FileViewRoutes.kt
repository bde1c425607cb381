/*
 * Registers nine POST endpoints under /api/file-view. Each one reads its request body through
 * receiveWithLimit with a limit of 5_000_000, passes it to the matching FileViewService method,
 * and returns that method's result through respondResult. Eight endpoints read a FileText, and
 * only the editorconfig endpoint reads an EditorConfigPreviewRequest. No endpoint exists until
 * registerRoutes is called.
 */
package app.routes

import com.altatix.client.fileview.EditorConfigPreviewRequest
import com.altatix.client.fileview.FileText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * Every handler delegates to this service, so each route path here pairs with one of its methods.
 */
class FileViewRoutes(
    private val fileService: FileViewService,
) {
    /**
     * The paths are attached to the given route, so any prefix that route carries comes before
     * each endpoint path.
     */
    fun registerRoutes(route: Route) {
        route.post("/api/file-view/compose") {
            // Each handler passes the same 5_000_000 limit separately, so changing the cap means
            // editing every call.
            val request = call.receiveWithLimit(FileText::class.java, 5_000_000)
            val response = fileService.compose(request)
            call.respondResult(response)
        }

        route.post("/api/file-view/config") {
            val request = call.receiveWithLimit(FileText::class.java, 5_000_000)
            val response = fileService.config(request)
            call.respondResult(response)
        }

        route.post("/api/file-view/dependencies") {
            val request = call.receiveWithLimit(FileText::class.java, 5_000_000)
            val response = fileService.dependencies(request)
            call.respondResult(response)
        }

        route.post("/api/file-view/dockerfile") {
            val request = call.receiveWithLimit(FileText::class.java, 5_000_000)
            val response = fileService.dockerfile(request)
            call.respondResult(response)
        }

        route.post("/api/file-view/editorconfig") {
            // This handler reads the body as an EditorConfigPreviewRequest, not a FileText, so
            // clients must send that shape here.
            val request = call.receiveWithLimit(EditorConfigPreviewRequest::class.java, 5_000_000)
            val response = fileService.editorConfig(request)
            call.respondResult(response)
        }

        route.post("/api/file-view/makefile") {
            val request = call.receiveWithLimit(FileText::class.java, 5_000_000)
            val response = fileService.makefile(request)
            call.respondResult(response)
        }

        route.post("/api/file-view/nginx") {
            val request = call.receiveWithLimit(FileText::class.java, 5_000_000)
            val response = fileService.nginx(request)
            call.respondResult(response)
        }

        route.post("/api/file-view/plist") {
            val request = call.receiveWithLimit(FileText::class.java, 5_000_000)
            val response = fileService.plist(request)
            call.respondResult(response)
        }

        route.post("/api/file-view/gitignore") {
            val request = call.receiveWithLimit(FileText::class.java, 5_000_000)
            val response = fileService.gitignore(request)
            call.respondResult(response)
        }
    }

    private companion object
}
