/*
 * Maps the video-demo HTTP API onto a single VideoDemos instance, which every handler calls with
 * the demo id taken from the path. JSON endpoints read their request bodies through
 * ResponseWriter.receive and send back whatever VideoDemos returns. Export endpoints instead
 * stream files from local paths that VideoDemos provides. For those, the handler sets headers
 * first and then chooses a content type from the route or the file name.
 */
package app.routes

import com.altatix.cli.controller.run.SpeechController
import com.altatix.client.request.VideoDemoCreate
import com.altatix.client.request.VideoDemoEdit
import com.altatix.client.request.VideoDemoRewrite
import com.altatix.client.request.VideoDemoSayAt
import com.altatix.client.request.VideoDemoTake
import com.altatix.demo.video.VideoDemos
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * HTTP routes for video demos: creating and editing them, recording takes, adding narration and
 * exporting the result as a page, a zip or single files.
 */
class VideoDemoRoutes(private val demos: VideoDemos) {

    /** Register the video-demo routes under the given routing block. */
    fun Route.registerRoutes() {
        get("/api/video-demos") { ResponseWriter.respond(call, demos.list()) }

        post("/api/video-demos") {
            // Creation passes a larger third argument to receive (2_097_152) than the edit, script
            // and say-at routes (256_000).
            val request = ResponseWriter.receive(call, VideoDemoCreate::class.java, 2_097_152)
            ResponseWriter.respond(call, demos.create(request))
        }

        get("/api/video-demos/{id}") { ResponseWriter.respond(call, demos.get(demoIdOf(call))) }

        // This POST on the bare demo path applies an edit, while GET on the same path reads the
        // demo.
        post("/api/video-demos/{id}") {
            val id = demoIdOf(call)
            val request = ResponseWriter.receive(call, VideoDemoEdit::class.java, 256_000)
            ResponseWriter.respond(call, demos.edit(id, request))
        }

        // The response is a fixed {"deleted": true} map built here, so it carries nothing from
        // VideoDemos.
        delete("/api/video-demos/{id}") {
            demos.delete(demoIdOf(call))
            ResponseWriter.respond(call, mapOf("deleted" to true))
        }

        post("/api/video-demos/{id}/script") {
            val id = demoIdOf(call)
            val request = ResponseWriter.receive(call, VideoDemoRewrite::class.java, 256_000)
            ResponseWriter.respond(call, demos.rewriteScript(id, request.note))
        }

        post("/api/video-demos/{id}/arm") {
            ResponseWriter.respond(call, demos.arm(demoIdOf(call)))
        }

        post("/api/video-demos/{id}/take") {
            val id = demoIdOf(call)
            // Unlike the other body-reading routes, this one calls receive without a third
            // argument.
            val request = ResponseWriter.receive(call, VideoDemoTake::class.java)
            ResponseWriter.respond(call, demos.take(id, request.recording))
        }

        post("/api/video-demos/{id}/fit") { ResponseWriter.respond(call, demos.fit(demoIdOf(call))) }

        post("/api/video-demos/{id}/say-at") {
            val request = ResponseWriter.receive(call, VideoDemoSayAt::class.java, 256_000)
            val id = demoIdOf(call)
            ResponseWriter.respond(call, demos.sayAt(id, request.atMs, request.voice))
        }

        // The exported demo as a finished page, served with a sandboxing Content-Security-Policy.
        get("/api/video-demos/{id}/page/index.html") {
            // The header must be set before the body is written. Under the standard sandbox
            // directive, the page runs scripts but in an opaque origin, separate from this API's
            // origin.
            call.response.header("Content-Security-Policy", "sandbox allow-scripts")
            val page = demos.html(demoIdOf(call))
            respondBytes(call, 200, "text/html; charset=utf-8", page.toByteArray(Charsets.UTF_8))
        }

        // Both video formats are served; partial content allows range requests on them.
        for ((name, type) in listOf("video.mp4" to ContentType.Video.MP4, "video.webm" to webmType)) {
            // Each video name gets its own route block, so PartialContent covers only these two
            // video paths and none of the other routes.
            route("/api/video-demos/{id}/page/$name") {
                // With this plugin, Range requests get partial responses from LocalPathContent,
                // which lets players seek in the video.
                install(PartialContent)
                get {
                    val path = demos.videoFile(demoIdOf(call))
                    call.respond(LocalPathContent(path, type))
                }
            }
        }

        // Narration audio for a single scene.
        get("/api/video-demos/{id}/page/audio/{scene}.wav") {
            val id = demoIdOf(call)
            // The template {scene}.wav captures the name without its extension. A missing value
            // reaches VideoDemos.audio as an empty string.
            val scene = call.parameters["scene"].orEmpty()
            val path = demos.audio(id, scene)
            call.respond(LocalPathContent(path, SpeechController.WAV))
        }

        get("/api/video-demos/{id}/thumbnail.jpg") {
            val path = demos.thumbnail(demoIdOf(call))
            call.respond(LocalPathContent(path, ContentType.Image.JPEG))
        }

        get("/api/video-demos/{id}/download") {
            val id = demoIdOf(call)
            // The demo is loaded only for its title. The zip path itself comes from a separate
            // call by id.
            val demo = demos.get(id)
            val path = demos.zip(id)
            // The title passes through safeFileName before it is placed in the header.
            val fileName = VideoDemos.safeFileName(demo.title)
            call.response.header("Content-Disposition", ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, fileName).toString())
            call.respond(LocalPathContent(path, ContentType.Application.Zip))
        }

        // Unlike the file routes, this one returns the result of demos.mp4 as a JSON response.
        post("/api/video-demos/{id}/mp4") { ResponseWriter.respond(call, demos.mp4(demoIdOf(call))) }

        // Single files of the demo: MP4 video, anything else is served as SubRip subtitles.
        get("/api/video-demos/{id}/files/{name}") {
            val name = call.parameters["name"].orEmpty()
            val id = demoIdOf(call)
            val path = demos.file(id, name)
            // The attachment file name here is the requested name exactly as it appears in the
            // path.
            call.response.header("Content-Disposition", ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, name).toString())
            // For example, clip.mp4 is served as video/mp4, while clip.srt, or any name without
            // the .mp4 suffix, is sent as application/x-subrip.
            val type = if (name.endsWith(".mp4")) ContentType.Video.MP4 else ContentType.parse("application/x-subrip")
            call.respond(LocalPathContent(path, type))
        }
    }

    /**
     * A missing id becomes an empty string rather than an error, so VideoDemos decides how to
     * reject it.
     */
    private fun demoIdOf(call: ApplicationCall): String = call.parameters["id"].orEmpty()

    companion object {
        // Built once and reused by the video route loop for the webm file.
        val webmType = ContentType("video", "webm")
    }
}
