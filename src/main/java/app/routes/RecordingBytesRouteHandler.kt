/*
 * Serves one chunk of a recording's stored bytes, starting at the "from" offset and at most
 * "bytes" long, and writes them unchanged with status 200 and a JSON content type.
 */
package app.routes

import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

class RecordingBytesRouteHandler(
    private val service: EvidenceStore,
    private val paramExtractor: (Parameters) -> String,
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = handleBytes(context)

    suspend fun handleBytes(routingContext: RoutingContext) {
        val request = routingContext.call.request
        val id = paramExtractor(routingContext.call.parameters)
        // A missing or non-numeric "from" starts at offset 0; negative numbers are passed on
        // unchanged.
        val fromOffset = request.queryParameters["from"]?.toLongOrNull() ?: 0L
        // Chunk size defaults to 256 KiB and is clamped to at most 1 MiB.
        val maxBytes = (
            request.queryParameters["bytes"]?.toIntOrNull()
                ?: 262144
            )
            .coerceIn(1, 1048576)
        // For example, bytes=0 asks for 1 byte and bytes=abc asks for 262144.
        val response = service.readChunk(id, fromOffset, maxBytes)
        respondBytes(
            call = routingContext.call,
            status = 200,
            contentType = "application/json; charset=utf-8",
            bytes = response.bytes,
        )
    }
}
