package app.routes

import io.ktor.server.application.ApplicationCall

// Wrapper for the ApplicationCall handler reference.
class WebUiFallbackRef(private val receiver: WebUiServer) {
    /**
     * Lets WebUiServer.serve be passed around as a suspend call-handler reference.
     */
    suspend fun handleCall(call: ApplicationCall) {
        receiver.serve(call)
    }
}
