package app.routes

import com.altatix.client.request.ChromeFlowRequest
import com.altatix.demo.chrome.ChromeFlows
import com.altatix.demo.video.VideoDemos
import io.ktor.http.ContentType
import io.ktor.server.application.install
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.nio.file.Path

/**
 * Demo endpoints served under `/api`.
 *
 *  - `POST /chrome/flows` — ingest a recorded flow, optionally recording a video demo for it.
 *  - `GET  /chrome/flows` / `GET /chrome/flows/{id}` — list / fetch a stored flow.
 *  - `GET  /chrome/flows/{id}/shots/{index}` — stream one JPEG screenshot by step index.
 *  - `GET  /chrome/flows/{id}/video` — stream the recorded clip (WebM or MP4, by file name).
 *  - `POST /chrome/flows/{id}/demo` — record a demo of that one flow; only registered when a
 *    demo client is present.
 */
internal class DemoRoutes(
    private val flows: ChromeFlows,
    private val recorder: DemoClient?,
    /**
     * Video demo producer; when null, `/api/chrome/script` answers an empty map and ingested
     * flows get no demo video.
     */
    private val videos: VideoDemos?,
    private val mediaDir: () -> Path?,
) {

    fun Route.registerRoutes() {
        // The demo route is registered only when a demo client exists. Without one, the path is
        // not routed at all.
        recorder?.let { demoClient ->
            post("/api/chrome/flows/{id}/demo") {
                val flow = flows.recorded(call.parameters["id"].orEmpty())
                call.respondJson(demoClient.recordDemo(flow))
            }
        }

        get("/api/chrome/hello") {
            // Only the last path component of the media folder is exposed, or null when no folder
            // is set.
            call.respondJson(mapOf("app" to "wtfcode", "folder" to mediaDir()?.fileName?.toString()))
        }

        // Uploads are written to the given path, capped at 1 GiB.
        post("/api/chrome/videos") {
            // The cap is 1024 × 1024 × 1024 = 1,073,741,824 bytes.
            call.respondJson(flows.ingestVideo { path -> call.receiveToFile(path, 1024L * 1024 * 1024) })
        }

        get("/api/chrome/script") {
            call.respondJson(videos?.script() ?: emptyMap<String, Any>())
        }

        // `POST /chrome/flows`: ingest a recorded flow (request body capped at 64 MiB).
        post("/api/chrome/flows") {
            // The cap is 64 × 1024 × 1024 = 67,108,864 bytes.
            val request = call.receiveLimited(ChromeFlowRequest::class.java, 64 * 1024 * 1024)
            // The flow is stored first, so the demo recording can use its id.
            val stored = flows.store(request)
            request.demo?.let { demo ->
                // A failed demo recording does not fail the ingest.
                try {
                    // Only FfmpegException is absorbed. Any other exception escapes after the flow
                    // is already stored.
                    videos?.record(demo, stored.id)
                } catch (e: FfmpegException) {
                }
            }
            call.respondJson(stored)
        }

        // `GET /chrome/flows`: every stored flow.
        get("/api/chrome/flows") { call.respondJson(flows.list()) }

        // `GET /chrome/flows/{id}`: one stored flow.
        get("/api/chrome/flows/{id}") { call.respondJson(flows.find(call.parameters["id"].orEmpty())) }

        // `DELETE /chrome/flows/{id}`: drop a flow.
        delete("/api/chrome/flows/{id}") {
            flows.delete(call.parameters["id"].orEmpty())
            call.respondJson(mapOf("deleted" to true))
        }

        // `GET /chrome/flows/{id}/video`: stream the recorded clip; `PartialContent` adds byte-range support.
        route("/api/chrome/flows/{id}/video") {
            // Installed on this subtree only, so Range requests are honoured just for the video
            // endpoint.
            install(PartialContent)
            get {
                val clip = flows.video(call.parameters["id"].orEmpty())
                call.respond(
                    LocalPathContent(
                        clip,
                        if (clip.fileName.toString().endsWith(".webm")) VideoDemoRoutes.webmType else ContentType.Video.MP4,
                    ),
                )
            }
        }

        // `GET /chrome/flows/{id}/shots/{index}`: one captured JPEG by step index; a missing or invalid index is -1.
        get("/api/chrome/flows/{id}/shots/{index}") {
            val shot = flows.screenshot(
                call.parameters["id"].orEmpty(),
                call.parameters["index"]?.toIntOrNull() ?: -1,
            )
            call.respond(LocalPathContent(shot, ContentType.Image.JPEG))
        }
    }

    companion object
}
