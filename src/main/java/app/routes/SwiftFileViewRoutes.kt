/*
 * Registers the Swift file-view routes: a GET that lists files, and a session that opens a
 * preview, sends its events to the client and passes client binary frames into it until the
 * incoming stream ends.
 */
package app.routes

import com.altatix.runner.preview.SwiftPreviewAttach
import com.altatix.runner.preview.SwiftPreviewEvent
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.websocket.CloseReason

internal class SwiftFileViewRoutes(private val service: FileViewService) {
    fun registerRoutes(route: Route) {
        route.get("/api/file-view/swift") {
            // A missing path becomes an empty string, and surrounding whitespace is dropped.
            val path = (call.request.queryParameters["path"] ?: "").trim()
            // Only the exact value "true" turns on preview-only listing; any other value, or no
            // value, means false.
            val previewOnly = call.request.queryParameters["previewsOnly"] == "true"
            call.respondValue(
                service.listFiles(
                    path = path,
                    previewOnly = previewOnly
                )
            )
        }
        // Streams preview events to the client and forwards its binary frames to the open preview.
        route.registerSession("/api/file-view/swift/screen", LiveCommandRouter.outboxPolicy) {
            val attach = SwiftPreviewAttach.fromQuery(call.request.queryParameters::get)
            // If the query yields no attach, the session closes with CANNOT_ACCEPT before any
            // preview is opened.
            if (attach == null) {
                close(CloseReason.Codes.CANNOT_ACCEPT, "Missing Swift file path.")
                return@registerSession
            }
            // Frame events go out as JPEG events, and Page events go out as JSON bytes in binary
            // frames.
            val preview = service.openPreview(
                attach = attach,
                onEvent = { event ->
                    when (event) {
                        is SwiftPreviewEvent.Frame -> send(SseEvent.JpegEvent(event.payload()))
                        is SwiftPreviewEvent.Page -> send(SseEvent.BinaryFrame(event.toJsonBytes()))
                    }
                }
            )
            try {
                incoming.collect { frame ->
                    if (frame is SseEvent.BinaryFrame) {
                        // Incoming frames that are not binary are ignored.
                        service.sendBytes(preview, frame.bytes)
                    }
                }
            } finally {
                // Runs even if collection throws, so the opened preview is closed.
                preview.close()
            }
        }
    }
}
