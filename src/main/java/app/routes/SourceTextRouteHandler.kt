/*
 * Returns the text of one numbered source within a recording's connection, built from the
 * extracted id, the "source" and "connection" parameters, and a "text" query flag.
 */
package app.routes

import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

class SourceTextRouteHandler(
    private val service: EvidenceStore,
    private val paramExtractor: (Parameters) -> String,
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = handleSourceText(context)

    suspend fun handleSourceText(routingContext: RoutingContext) {
        val sourceIndexString = routingContext.call.parameters["source"]
        // A missing or non-integer source answers 400 before any other parameter is read.
        val sourceIndex = sourceIndexString?.toIntOrNull() ?: throw HttpStatusException(
            400,
            "Not a source.",
        )
        val call = routingContext.call
        val id = paramExtractor(routingContext.call.parameters)
        val connectionId = routingContext.call.parameters["connection"].orEmpty()
        // Only the exact value "true" allows editing; any other value, or none, gives false.
        val allowEditing = routingContext.call.request.queryParameters["text"] == "true"
        val result =
            service.sourceText(
                id,
                connectionId,
                sourceIndex,
                allowEditing,
            )
        ResponseWriter.respond(call, result)
    }
}
