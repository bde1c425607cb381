/*
 * Serves HTTP endpoints for reading and changing server upkeep, listing languages, checking for
 * updates, and installing or updating tools. Simple reads call the language or upkeep service
 * directly. An upkeep change is passed to the upkeep service, and the policy from its result is
 * applied to the project state before replying. Tool installs and updates go through
 * streamResponse, which sends each output line as an event and ends with "done" or "failed".
 */
package app.routes

import com.altatix.client.response.LanguagesResponse
import com.altatix.languagehost.ServerUpkeep

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

import java.util.concurrent.CancellationException

class LanguageRoutes(
    private val languageService: LanguageService,
    private val upkeepService: UpkeepService,
    private val policyStore: ProjectState,
) {
    fun registerRoutes(route: Route) {
        route.get("/api/languages/servers/upkeep") {
            respond(call, upkeepService.currentUpkeep())
        }

        route.post("/api/languages/servers/upkeep") {
            val received = receive(call, ServerUpkeep::class.java)
            val upkeep = upkeepService.updateUpkeep(received)
            // The policy comes from the value updateUpkeep returns, not from the received body.
            policyStore.applyPolicy(upkeep.policy())
            respond(call, upkeep)
        }

        route.get("/api/languages") {
            respond(call, languageService.listLanguages())
        }

        route.post("/api/languages/updates") {
            respond(call, languageService.checkUpdates())
        }

        route.post("/api/languages/tools/{id}/install") {
            // A missing id becomes an empty string, and the service gets that value unchanged.
            val id = call.parameters["id"].orEmpty()
            streamResponse(call) { emit -> languageService.installTool(id, emit) }
        }

        route.post("/api/languages/tools/{id}/update") {
            val id = call.parameters["id"].orEmpty()
            streamResponse(call) { emit -> languageService.updateTool(id, emit) }
        }
    }

    private suspend fun streamResponse(
        call: ApplicationCall,
        block: suspend (suspend (String) -> Unit) -> LanguagesResponse,
    ) {
        stream(call) { sink ->
            // Only the tool run is guarded; the final "done" event is sent outside the try.
            val response = try {
                block { line ->
                    sink.send("line", mapOf("type" to "line", "text" to line))
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that a stopped call ends the stream instead of being
                // reported as a failure.
                throw cause
            } catch (cause: ToolchainException) {
                // runCatching keeps an error raised while sending the failure event from escaping.
                // return@stream then skips the "done" event.
                runCatching {
                    sink.send("failed", mapOf("type" to "failed", "message" to cause.message))
                }
                return@stream
            } catch (cause: Exception) {
                runCatching {
                    sink.send("failed", mapOf("type" to "failed", "message" to ErrorFormatter.format(cause, "It did not finish.")))
                }
                return@stream
            }
            sink.send("done", mapOf("type" to "done", "languages" to response))
        }
    }
}
