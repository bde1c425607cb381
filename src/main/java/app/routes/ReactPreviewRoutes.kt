package app.routes

import com.altatix.cli.preview.ReactPreviewInput
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * The route is a member extension on Route, so it can only be called inside this class's scope, as
 * in with(routes) { routeReactPreview() }.
 */
class ReactPreviewRoutes(private val previewService: ReactPreviewBuilder) {

    /** A hook that builds a React preview from the posted input. */
    fun Route.routeReactPreview() {
        post("/api/file-view/react") {
            // Request bodies of up to 8 MiB are accepted here.
            val request = call.receive(ReactPreviewInput::class.java, 8 * 1024 * 1024)
            val response = previewService.buildPreview(request)
            call.respond(response)
        }
    }
}
