/*
 * Wraps a RequestHandler so that its handle method can be passed as a suspend call handler.
 */
package app.client.ops

import io.ktor.server.application.ApplicationCall

internal class CallHandlerRef(
    private val receiver: RequestHandler,
) {
    suspend fun handleCall(call: ApplicationCall) {
        receiver.handle(call)
    }
}
