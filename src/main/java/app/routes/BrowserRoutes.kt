package app.routes

import com.altatix.client.Json
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.websocket.CloseReason
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * The agent's browser surface: its raw CDP endpoint, its live screen, a recorded
 * frame at a point in time, and named pictures. The browser itself belongs to
 * [BrowserService].
 */
internal class BrowserRoutes(
    private val service: BrowserService,
    private val folderProvider: () -> Path? = { null },
    private val images: Codec? = null,
    private val client: HttpClient =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build(),
) {
    fun Route.registerRoutes() {
        // Start the browser on demand and return its CDP version document.
        for (path in listOf("/api/agent/browser/cdp/json/version", "/api/agent/browser/cdp/json/version/")) {
            get(path) {
                val folder = resolveFolder(call.request.queryParameters["workspace"])
                ResponseWriter.respond(call, fetchBrowserVersion(folder))
            }
        }

        // One recorded frame at a time given in epoch milliseconds. 404 covers a
        // browser or history not yet there and a time the record does not cover.
        get("/api/agent/browser/frame") {
            val at = call.request.queryParameters["at"]
                ?.toLongOrNull()
                ?: throw IllegalArgumentException("at is a time in epoch milliseconds.")
            val frame = service.open(resolveFolder(call.request.queryParameters["workspace"]))?.history?.find(at)
            if (frame == null) call.respond(HttpStatusCode.NotFound) else {
                call.respondBytes(frame.imageBytes(), ContentType.Image.JPEG)
            }
        }

        get("/api/agent/browser/picture") {
            // A named picture, read on the IO dispatcher; 404 when there is none.
            val bytes = images?.let { codec -> runInterruptible(Dispatchers.IO) { codec.picture(call.request.queryParameters["name"].orEmpty()) } }
            if (bytes == null) call.respond(HttpStatusCode.NotFound) else {
                call.respondBytes(bytes, ContentType.Image.JPEG)
            }
        }
        // The live screen over a websocket.
        webSocket("/api/agent/browser/screen", LiveCommandRouter.outboxPolicy) {
            val query = call.request.queryParameters
            // Start the browser in the named workspace's folder; refuse the socket
            // when the folder is not usable or the browser does not start.
            val agent = try {
                service.launch(resolveFolder(query["workspace"]))
            } catch (e: IllegalArgumentException) {
                close(CloseReason.Codes.CANNOT_ACCEPT, (e.message ?: "No such folder.").take(120))
                return@webSocket
            } catch (e: BrowserStartException) {
                close(
                    CloseReason.Codes.CANNOT_ACCEPT,
                    (e.message ?: "Chrome could not start.").take(120),
                )
                return@webSocket
            }
            // Size the viewport as the client asks.
            agent.browser.setViewport(LiveCommandRouter.viewport(query["width"], query["height"]))
            // Hand the socket and the browser to the command router, with the URL check.
            LiveCommandRouter.runSession(this, agent.browser, UrlFilter::isAllowed)
        }
    }

    /** `/json/version` of the workspace's browser, started on demand. */
    private suspend fun fetchBrowserVersion(folder: Path): JsonNode {
        val browser = service.launch(folder)
        val request = HttpRequest.newBuilder(URI.create("${browser.endpoint}/json/version"))
            .timeout(Duration.ofSeconds(5))
            .GET()
            .build()
        val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        return Json.mapper.readTree(response.body())
    }

    private fun resolveFolder(folder: String?): Path {
        val candidate = when {
            folder.isNullOrBlank() -> folderProvider()
            else -> Path.of(folder)
        }
        if (candidate != null && candidate.isAbsolute && Files.isDirectory(candidate)) {
            return candidate
        }
        throw IllegalArgumentException("${folder ?: "No folder"} is not a folder on this machine.")
    }

    private companion object
}
