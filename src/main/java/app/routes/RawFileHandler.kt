/*
 * Serves files requested under the /raw/ prefix. The rest of the path picks a content type by its
 * lowercased extension, falling back to application/octet-stream. The engine first tries to
 * resolve the path to a disk file. Only when that returns null are the bytes read into memory and
 * sent with an explicit length.
 */
package app.routes

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.server.http.content.LocalFileContent
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel

class RawFileHandler(
    private val routes: ApiRoutes,
) {
    suspend fun invokeTyped(routingContext: RoutingContext) {
        val call = routingContext.call
        val requestPath = ResponseWriter.requestPath(call).removePrefix("/raw/")
        // Only the text after the final dot counts, so "archive.TAR.GZ" yields "gz".
        val ext = requestPath.substringAfterLast('.', "").lowercase()
        val contentType = ApiRoutes.extensionTypes()[ext] ?: "application/octet-stream"

        // Every type except PDF is served with a sandboxing CSP header.
        if (contentType != "application/pdf") {
            call.response.header("Content-Security-Policy", "sandbox")
        }

        val resolved = ApiRoutes.getEngine(routes).resolveFile(requestPath, allowOutside = false)

        if (resolved != null) {
            // Local file — served from disk
            val localContent = LocalFileContent(resolved.toFile(), ContentType.parse(contentType))
            call.respond(localContent)
            return
        }

        // No local path — serve the file's bytes directly
        val bytes = ApiRoutes.getEngine(routes).readBytes(requestPath, allowOutside = false)
        val byteContent =
            object : OutgoingContent.ReadChannelContent() {
                override val contentType: ContentType = ContentType.parse(contentType)
                // The length comes from the fully loaded array, so the response carries an exact
                // Content-Length.
                override val contentLength: Long = bytes.size.toLong()

                override fun readFrom(): ByteReadChannel = ByteReadChannel(bytes)
            }
        call.respond(byteContent)
    }
}
