package app.routes

import com.altatix.secrets.SecretRef
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.util.concurrent.CancellationException

// Secret-store routes: listing, a streamed scan and revealing a single secret.
class SecretRoutes(private val store: SecretStore) {
    fun registerRoutes(route: Route) {
        route.get("/api/secrets") {
            val query = ResponseWriter.queryParam(call, "query").takeIf { it.isNotBlank() }
            ResponseWriter.respond(call, store.search(query))
        }
        // Streams each scan step as an event, then either the final result or a failure message.
        route.post("/api/secrets/scan") {
            val query = ResponseWriter.queryParam(call, "query").takeIf { it.isNotBlank() }
            stream(call) { sink ->
                // The cancellation catch must stay ahead of the general one, because
                // CancellationException is an Exception and would otherwise be sent as a failure
                // event.
                val result = try {
                    store.scan(query) { step -> sink.send("step", mapOf("type" to "step", "step" to step)) }
                } catch (exception: CancellationException) {
                    throw exception // let coroutine cancellation propagate normally
                } catch (exception: Exception) {
                    // Sending the failure is best effort, so an error while sending it is dropped
                    // and the stream just ends.
                    runCatching {
                        sink.send("failed", mapOf("type" to "failed", "message" to ErrorMessages.describe(exception, "Could not list the secrets.")))
                    }
                    // Returning here skips the done event, so the client receives either failed or
                    // done, never both.
                    return@stream
                }
                sink.send("done", mapOf("type" to "done", "result" to result))
            }
        }
        route.post("/api/secrets/reveal") {
            val request = ResponseWriter.receive(call, SecretRef::class.java, 16000)
            ResponseWriter.respond(call, store.reveal(request))
        }
    }
}
