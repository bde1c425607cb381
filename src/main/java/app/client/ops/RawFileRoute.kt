/*
 * Serves a resource under /raw/ with a MIME type looked up by its lowercase file extension,
 * falling back to octet-stream. A file found on disk is streamed from disk. Otherwise the asset's
 * bytes are read into memory and sent through ByteArrayContent.
 */
package app.client.ops

import io.ktor.http.ContentType
import io.ktor.server.http.content.LocalFileContent
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RawFileRoute(private val server: AppServer) {
  suspend fun handleCall(context: RoutingContext) {
    val resource = requestPath(context.call).removePrefix("/raw/")
    val mimeTypes = AppServer.config().mimeTypes()
    // "doc.PDF" yields "pdf", while a name without a dot yields an empty key.
    val extension = resource.substringAfterLast('.', missingDelimiterValue = "").lowercase()
    val mimeType = mimeTypes[extension] ?: ContentType.Application.OctetStream.toString()
    // Every type except PDF is served sandboxed.
    if (mimeType != ContentType.Application.Pdf.toString()) {
      context.call.response.header("Content-Security-Policy", "sandbox")
    }
    val assets = server.assets
    val path = assets.findFile(resource, true)
    if (path != null) {
      context.call.respond(LocalFileContent(path.toFile(), ContentType.parse(mimeType)))
    } else {
      // No file on disk: serve the resource's bytes instead.
      val bytes = assets.readBytes(resource, true)
      context.call.respond(ByteArrayContent(mimeType, bytes))
    }
  }
}
