/*
 * Exposes the API client over HTTP by mapping each path and verb to one call on RequestService,
 * RequestDrafter, UrlProvider or ApiAppStarter. JSON bodies are read with ResponseWriter.receive
 * and answers are written with ResponseWriter.respond. The open folder is read from folderProvider
 * on each draft or app request, so a change of folder applies to the next call. Missing
 * collaborators, a missing folder or a bad parameter become a StatusException carrying 503, 409,
 * 404 or 422. Runs answer as a stream of events, while JUnit and Postman exports answer with UTF-8
 * bytes under an explicit content type.
 */
package app.routes

import com.altatix.apiclient.SendTo
import com.altatix.cli.runner.ApiAppStarter
import com.altatix.client.apiclient.ApiClientRun
import com.altatix.client.apiclient.ApiClientSend
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.ApiEnvironments
import com.altatix.client.apiclient.ApiRequestDraftAsk
import com.altatix.client.apiclient.PostmanExport
import com.altatix.client.apiclient.RunEvent
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * HTTP routes of the API client: drafting, sending and running requests, environments, send
 * targets, collections, history and Postman import and export. A run streams as [RunEvent]s.
 */
class RequestRoutes(
    private val service: RequestService,
    private val drafter: RequestDrafter?,
    private val urlProvider: UrlProvider,
    /** Starts the open folder's app; null where apps cannot be started from Requests. */
    private val appStarter: ApiAppStarter?,
    /** The open folder, or null when none is open. */
    private val folderProvider: () -> String?,
) {

    /**
     * Nothing is reachable until this is called on a Route; each handler body runs once per
     * request, and call refers to that request's exchange.
     */
    fun registerRoutes(route: Route) {

        route.post("/api/requests/draft") {
            // The drafter is checked before the body is read, so a missing drafter answers 503
            // without reading the upload.
            val requestDrafter = drafter ?: throw StatusException(503, "No model is set up to write requests.")
            val ask = ResponseWriter.receive(call, ApiRequestDraftAsk::class.java, MAX_BODY_BYTES)
            // The folder is read fresh here and may be null, which is passed on to draft as is.
            ResponseWriter.respond(call, requestDrafter.draft(ask, folderProvider()))
        }

        route.post("/api/requests/send") {
            val send = ResponseWriter.receive(call, ApiClientSend::class.java, MAX_BODY_BYTES)
            ResponseWriter.respond(call, service.send(send))
        }

        route.post("/api/requests/run") {
            val run = ResponseWriter.receive(call, ApiClientRun::class.java, MAX_BODY_BYTES)
            // The run's events are handed straight to the streaming writer instead of being
            // collected first.
            val events = service.run(run)

            // Each event goes to the sink with its type as the first argument and the whole event
            // as the second.
            ResponseWriter.respondStream(call, events) { sink, ev -> sink.send(ev.type, ev) }
        }

        route.get("/api/requests/runs") {
            ResponseWriter.respond(call, service.runs())
        }

        route.get("/api/requests/runs/{id}") {
            // An absent id becomes the empty string and is passed to getRun unchanged.
            val id = call.parameters["id"].orEmpty()
            ResponseWriter.respond(call, service.getRun(id))
        }

        /** A run's result as JUnit XML. */
        route.get("/api/requests/runs/{id}/junit") {
            val id = call.parameters["id"].orEmpty()
            // This skips the JSON writer so the body is the XML text itself, encoded as UTF-8 to
            // match the declared charset.
            respondBytes(
                call,
                200,
                "application/xml; charset=utf-8",
                service.getRunJunit(id).toByteArray(Charsets.UTF_8),
            )
        }

        route.get("/api/requests/base-urls") {
            ResponseWriter.respond(call, urlProvider.baseUrls())
        }

        /** Describes the open folder's app; the optional `file` parameter picks which one. */
        route.get("/api/requests/app") {
            // The folder is checked before the starter, so with no folder open the answer is 409
            // even where no starter exists.
            val folder = folderProvider() ?: throw StatusException(409, "Open a folder first.")
            val starter = appStarter ?: throw StatusException(404, "Apps cannot be started from Requests here.")
            // An absent parameter and a blank one both become null, so the starter is given no
            // module.
            val module = call.request.queryParameters["file"]?.takeIf { it.isNotBlank() }
            ResponseWriter.respond(call, starter.plan(Path.of(folder), module))
        }

        /** Starts the open folder's app; the optional `file` parameter picks which one. */
        route.post("/api/requests/app/start") {
            val folder = folderProvider() ?: throw StatusException(409, "Open a folder first.")
            val starter = appStarter ?: throw StatusException(404, "Apps cannot be started from Requests here.")
            val module = call.request.queryParameters["file"]?.takeIf { it.isNotBlank() }
            ResponseWriter.respond(call, starter.start(Path.of(folder), module))
        }

        route.get("/api/requests/environments") {
            ResponseWriter.respond(call, service.environments())
        }

        route.post("/api/requests/environments") {
            // Unlike the larger endpoints, no size limit is passed here; only the environments
            // list from the body is used.
            val environments = ResponseWriter.receive(call, ApiEnvironments::class.java).environments
            ResponseWriter.respond(call, service.saveEnvironments(environments))
        }

        /** The send target for the given environment. */
        route.get("/api/requests/target") {
            // An empty name becomes null, but isNotEmpty keeps a name made only of spaces.
            val envName = call.request.queryParameters["environment"]?.takeIf { it.isNotEmpty() }
            ResponseWriter.respond(call, service.getTarget(envName))
        }

        /** Sets the send target for an environment; `sendTo` must name a [SendTo] entry. */
        route.post("/api/requests/target") {
            // The enum name must match exactly, including case; with no sendTo parameter the
            // comparison is against null, nothing matches and the answer is 422.
            val sendTo = SendTo.entries.firstOrNull { it.name == call.request.queryParameters["sendTo"] }
                ?: throw StatusException(422, "Send to the running app, the environment's baseUrl, or the suggestion.")
            val envName = call.request.queryParameters["environment"]?.takeIf { it.isNotEmpty() }
            ResponseWriter.respond(call, service.setTarget(envName, sendTo))
        }

        route.post("/api/requests/environments/clear") {
            val envName = call.request.queryParameters["environment"]?.takeIf { it.isNotEmpty() }
            ResponseWriter.respond(call, service.clearEnvironment(envName))
        }

        route.get("/api/requests/collections") {
            ResponseWriter.respond(call, service.collections())
        }

        route.post("/api/requests/collections") {
            val collection = ResponseWriter.receive(call, ApiCollection::class.java, MAX_BODY_BYTES)
            ResponseWriter.respond(call, service.saveCollection(collection))
        }

        route.get("/api/requests/history") {
            // A missing or non-numeric limit falls back to 200, so limit=abc gives 200; a negative
            // number is passed through unchanged.
            val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 200
            ResponseWriter.respond(call, service.history(limit))
        }

        route.get("/api/requests/history/{id}") {
            val id = call.parameters["id"].orEmpty()
            ResponseWriter.respond(call, service.historyItem(id))
        }

        route.post("/api/requests/history/clear") {
            service.clearHistory()
            // The service returns nothing here, so the reply is the fixed object {"cleared":
            // true}.
            ResponseWriter.respond(call, mapOf("cleared" to true))
        }

        /** Imports a Postman collection from the JSON body. */
        route.post("/api/requests/postman/import") {
            // The body is parsed as generic JSON and turned back into a string, so any well-formed
            // JSON reaches importPostman, whatever its shape.
            val node: JsonNode = ResponseWriter.receive(call, MAX_BODY_BYTES)
            ResponseWriter.respond(call, service.importPostman(node.toString()))
        }

        /** Exports requests as a Postman collection file. */
        route.post("/api/requests/postman/export") {
            // The export's name, requests, variables and auth fields are passed to the service as
            // separate arguments.
            val body = ResponseWriter.receive(call, PostmanExport::class.java, MAX_BODY_BYTES)
            respondBytes(
                call,
                200,
                "application/json; charset=utf-8",
                service.exportPostman(body.name, body.requests, body.variables, body.auth).toByteArray(Charsets.UTF_8),
            )
        }

        /** Exports an environment as a Postman environment file. */
        route.post("/api/requests/postman/export/environment") {
            // No size limit is passed, unlike the collection export above.
            val environment = ResponseWriter.receive(call, ApiEnvironment::class.java)
            respondBytes(
                call,
                200,
                "application/json; charset=utf-8",
                service.exportEnvironment(environment).toByteArray(Charsets.UTF_8),
            )
        }
    }

    /**
     * MAX_BODY_BYTES is 16 × 1024 × 1024 = 16,777,216 bytes. It is used by draft, send, run,
     * collection save, Postman import and collection export, but not by environment save or
     * environment export.
     */
    private companion object {
        /** Largest request body the larger endpoints accept. */
        private const val MAX_BODY_BYTES = 16 * 1024 * 1024
    }
}
