/*
 * Reads an id from the call parameters and a RecordingProducerRequest body, connects the body's
 * producer to that recording through the store, and responds with the store's result.
 */
package app.routes

import com.altatix.client.request.RecordingProducerRequest
import io.ktor.http.Parameters
import io.ktor.server.routing.RoutingContext

class ProducerRouteHandler(
    private val service: EvidenceStore,
    private val paramExtractor: (Parameters) -> String,
) : RoutingHandler {
    override suspend fun handle(context: RoutingContext) = handleProducer(context)

    suspend fun handleProducer(routingContext: RoutingContext) {
        val call = routingContext.call
        val id = paramExtractor(routingContext.call.parameters)
        // The id is extracted before the body is received, so a failing extractor ends the request
        // without reading the body.
        val request = ResponseWriter.receive(routingContext.call, RecordingProducerRequest::class.java)
        val producer = request.producer
        val result = service.connectProducer(id, producer)
        ResponseWriter.respond(call, result)
    }
}
