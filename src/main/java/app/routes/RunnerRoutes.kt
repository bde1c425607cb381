package app.routes

import com.altatix.client.Json
import com.altatix.client.request.RunAskRequest
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunDraftRequest
import com.altatix.client.request.RunOrderRequest
import com.altatix.client.request.RunStartRequest
import com.altatix.client.request.RunUnsavedRequest
import com.altatix.notification.Work
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformWhile

/**
 * The runner endpoints.
 */
class RunnerRoutes(
    private val service: RunClient,
    private val folderProvider: () -> Path?,
    private val suggester: suspend () -> List<String>,
    private val tracker: ProgressTracker = ProgressTracker(),
    private val store: RunStore = RunStore(),
    private val devices: DeviceRepository = DeviceRepository(),
) {
    /** Registers the runner endpoints on this route. A scan, a draft and an ask each run through [withTask];
    the other routes and the live streams don't. */
    fun Route.registerRoutes() {
        // The `{id}` path parameter, or an empty string when it is missing.
        val routeId: (Parameters) -> String = { parameters -> parameters["id"] ?: "" }

        // Configurations, listed against the open folder.
        get("/api/runner/configurations") {
            val folder = requireFolder()
            call.respondJson(service.listConfigurations(folder))
        }

        // The Docker containers, against the open folder.
        get("/api/runner/docker/containers") {
            val folder = requireFolder()
            call.respondJson(service.listDockerContainers(folder))
        }

        // Watch one Docker container.
        post("/api/runner/docker/containers/{id}/watch") {
            val folder = requireFolder()
            call.respondJson(service.watchDockerContainer(folder, routeId(call.parameters)))
        }

        // Create a configuration.
        post("/api/runner/configurations") {
            val folder = requireFolder()
            val request = call.receiveJson(RunConfigurationRequest::class.java)
            call.respondJson(service.saveConfiguration(folder, request))
        }

        // Overwrite one configuration.
        post("/api/runner/configurations/{id}") {
            val folder = requireFolder()
            val request = call.receiveJson(RunConfigurationRequest::class.java)
            call.respondJson(service.saveConfiguration(folder, request, routeId(call.parameters)))
        }

        // Rewrite the configuration order.
        post("/api/runner/configurations/order") {
            val folder = requireFolder()
            val request = call.receiveJson(RunOrderRequest::class.java)
            call.respondJson(service.reorderConfigurations(folder, request.ids))
        }

        // Delete a configuration, then answer with the remaining list.
        post("/api/runner/configurations/{id}/delete") {
            // The delete runs before the folder is checked and doesn't use it. With no folder
            // open, the configuration is still deleted, and only the listing that follows fails
            // with 409.
            val id = routeId(call.parameters)
            service.deleteConfiguration(id)
            val folder = requireFolder()
            call.respondJson(service.listConfigurations(folder))
        }

        // Start a saved configuration.
        post("/api/runner/configurations/{id}/start") {
            call.respondJson(service.startConfiguration(routeId(call.parameters)))
        }

        // Start the given configurations.
        post("/api/runner/start") {
            val request = call.receiveJson(RunStartRequest::class.java)
            call.respondJson(service.startRuns(request.ids))
        }

        // Stop a saved configuration. A missing id reaches the service as an empty string.
        post("/api/runner/configurations/{id}/stop") {
            call.respondJson(service.stopConfiguration(routeId(call.parameters)))
        }

        // Start a run that is not saved; its key must begin with `panel:`.
        post("/api/runner/unsaved") {
            val request = call.receiveJson(RunUnsavedRequest::class.java)
            // The key is checked before the folder, so a wrong prefix answers 400 even when no
            // folder is open.
            if (!request.key.startsWith("panel:")) {
                throw HttpStatusException(400, "A run that is not saved is named `panel:\u2026`.")
            }
            val folder = requireFolder()
            call.respondJson(service.saveUnsavedRun(folder, request.key, request.definition))
        }

        // Suggestions for the open folder.
        get("/api/runner/suggestions") {
            val folder = requireFolder()
            call.respondJson(service.scanSuggestions(folder, suggester()))
        }

        // Rescan the suggestions as a tracked task.
        post("/api/runner/suggestions/scan", withTask("runner-scan", "Runner scan") {
            val folder = requireFolder()
            respondJson(service.scanSuggestions(folder, suggester()))
        })

        // Draft a configuration from what was asked and its mentions.
        post("/api/runner/draft", withTask("runner-draft", "Runner draft") {
            // The body is read before the folder is checked, so a malformed request fails before a
            // missing folder is reported.
            val request = receiveJson(RunDraftRequest::class.java)
            val folder = requireFolder()
            val suggestions = suggester()
            respondJson(service.createDraft(folder, suggestions, request.asked, request.mentions))
        })

        // Answer a question about the runner.
        post("/api/runner/ask", withTask("runner-ask", "Runner question") {
            val folder = requireFolder()
            val suggestions = suggester()
            // Here the folder and the suggester run before the body is read, so they run even when
            // the body can't be parsed.
            val request = receiveJson(RunAskRequest::class.java)
            respondJson(service.askRunner(folder, suggestions, request))
        })

        // Both device lists, fetched concurrently and merged.
        get("/api/runner/devices") {
            // Inside coroutineScope, if one lookup throws, the other is cancelled and the
            // exception leaves the handler. awaitAll keeps list order, so iOS devices always come
            // before Android ones.
            val (ios, android) = coroutineScope {
                listOf(async { devices.iosDevices() }, async { devices.androidDevices() }).awaitAll()
            }
            call.respondJson(ios + android)
        }

        // Records that the simulator was opened.
        post("/api/runner/devices/simulator") {
            val opened = store.markOpened()
            call.respondJson(mapOf("opened" to opened))
        }

        // The current runs.
        get("/api/runner/runs") {
            // This reads the current value once; live updates come only through the sockets.
            call.respondJson(service.runFlow().value)
        }

        // One run.
        get("/api/runner/runs/{id}") {
            val id = routeId(call.parameters)
            call.respondJson(service.getRun(id))
        }

        // Stop one run.
        post("/api/runner/runs/{id}/stop") {
            val id = routeId(call.parameters)
            call.respondJson(service.stopRun(id))
        }

        // Restart one run.
        post("/api/runner/runs/{id}/restart") {
            val id = routeId(call.parameters)
            call.respondJson(service.restartRun(id))
        }

        // One run's current stats.
        get("/api/runner/runs/{id}/stats") {
            val id = routeId(call.parameters)
            // This is a one-off snapshot; the live route below collects the same flow instead.
            call.respondJson(service.runStats(id).value)
        }

        // The stats, pushed live.
        webSocket("/api/runner/runs/{id}/stats/live", outboxPolicy) {
            val id = routeId(call.parameters)
            val flow = service.runStats(id)
            // The predicate is always true, so the stream ends only when the flow completes or the
            // job is cancelled. join keeps the socket open until then.
            launchCollect(flow.transformWhile { sample -> emit(message("stats", "stats" to sample)); true })
            awaitCollect()
        }

        // Paged output after a byte cursor, at most 262144 bytes per page.
        get("/api/runner/runs/{id}/output") {
            val params = call.request.queryParameters
            val id = routeId(call.parameters)
            // A missing or non-numeric `after` starts from byte 0. Other values, negative ones
            // included, are passed through unchanged.
            val cursor = params["after"]?.toLongOrNull() ?: 0L
            // A missing or non-numeric `bytes` gives a full page, and the value is clamped to
            // 1..262144. For example, bytes=0 reads 1 byte and bytes=1000000 reads 262144.
            val limit = (params["bytes"]?.toIntOrNull() ?: 262_144).coerceIn(1, 262_144)
            call.respondJson(service.readOutput(id, cursor, limit))
        }

        // The run's output, streamed.
        webSocket("/api/runner/runs/{id}/stream", outboxPolicy) {
            val id = routeId(call.parameters)
            // Each output delta is sent as its own "output" message. join holds the socket open
            // until the flow ends.
            launchCollect(service.outputEvents(id).map { delta -> message("output", "delta" to delta) })
            awaitCollect()
        }
    }

    /** Wraps [block] into a route handler that runs it as a task tracked under [id] and [title]. */
    private fun withTask(id: String, title: String, block: suspend ApplicationCall.() -> Unit): suspend RoutingContext.() -> Unit =
        { tracker.track(id, title) { call.block() } }

    /** Runs [block] as a notification of kind [id]: done when it returns, failed when it throws. */
    private suspend fun ProgressTracker.track(id: String, title: String, block: suspend () -> Unit) {
        val handle = begin(Work(id, title))
        try {
            block()
            handle.complete()
        } catch (e: CancellationException) {
            handle.cancel()
            throw e
        } catch (e: Throwable) {
            handle.fail(e.message ?: e.toString())
            throw e
        }
    }

    /**
     * Every route that needs the open folder answers 409 when there is none.
     */
    private fun requireFolder(): Path =
        folderProvider() ?: throw HttpStatusException(409, "Open a folder to run something in it.")

    /** Serializes one stream message, tagged with its [type], as a binary frame. */
    internal fun message(type: String, vararg fields: Pair<String, Any?>): SseEvent =
        SseEvent.BinaryFrame(Json.mapper.writeValueAsBytes(mapOf<String, Any?>("type" to type) + fields))

    private companion object {
        // Both live sockets share this outbox policy.
        private val outboxPolicy = OutboxPolicy(16, 2_097_152L, Overflow.CLOSE)
    }
}
