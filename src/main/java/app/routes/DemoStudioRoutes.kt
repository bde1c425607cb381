/*
 * Exposes the demo studio over HTTP as Ktor routes under /api/demo. Most handlers read path
 * parameters or a JSON body capped at 512000 bytes through receiveBody, pass them to demoService,
 * ffmpegService or the optional suggestions fetcher, and return the result through respondBody.
 * The two file GET handlers instead stream a path from disk and choose the content type from the
 * file name. registerDemoRoutes is a member extension on Route, so callers need an instance of
 * this class in scope inside a routing block.
 */
package app.routes

import com.altatix.client.request.DemoAppRequest
import com.altatix.client.request.DemoExportRequest
import com.altatix.client.request.DemoNeed
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoSceneEdit
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post

// region Demo Routes

class DemoStudioRoutes(private val demoService: DemoService, private val ffmpegService: FfmpegService, private val suggestionsService: SuggestionsFetcher?) {

    fun Route.registerDemoRoutes() {

        get("/api/demo/ffmpeg") {
            call.respondBody(ffmpegService.status())
        }

        post("/api/demo/ffmpeg/install") {
            call.respondBody(ffmpegService.install())
        }

        get("/api/demo/suggestions") {
            // When no suggestions fetcher is supplied, the safe call yields null, so the response
            // still carries a "kept" key with a null value.
            call.respondBody(mapOf("kept" to suggestionsService?.fetchSuggestions()))
        }

        post("/api/demo/record") {
            val req = call.receiveBody(DemoRecordRequest::class.java, 512000)
            call.respondBody(demoService.recordDemo(req))
        }

        get("/api/demo/jobs") {
            call.respondBody(demoService.listJobs())
        }

        get("/api/demo/library") {
            call.respondBody(demoService.loadLibrary())
        }

        post("/api/demo/needs") {
            // The body must be a JSON array. It is converted to a list and handed to saveNeeds in
            // one call.
            val body = call.receiveBody(Array<DemoNeed>::class.java, 512000)
            call.respondBody(demoService.saveNeeds(body.toList()))
        }

        post("/api/demo/needs/start") {
            val req = call.receiveBody(DemoNeed::class.java, 512000)
            call.respondBody(demoService.startNeed(req))
        }

        post("/api/demo/app") {
            val req = call.receiveBody(DemoAppRequest::class.java, 512000)
            // Only the origin is passed on when registering. The start route below also forwards
            // the runner from the same request type.
            call.respondBody(demoService.registerApp(req.origin))
        }

        post("/api/demo/app/start") {
            val req = call.receiveBody(DemoAppRequest::class.java, 512000)
            call.respondBody(demoService.startApp(req.origin, req.runner))
        }

        delete("/api/demo/jobs/{id}") {
            // The path template always supplies a segment for id, so the empty-string fallback
            // only satisfies the nullable parameters lookup.
            val id = call.parameters["id"] ?: ""
            demoService.deleteJob(id)
            // The reply is always deleted true once deleteJob returns without throwing, because
            // its return value is not used.
            call.respondBody(mapOf("deleted" to true))
        }

        post("/api/demo/jobs/{id}/cancel") {
            val id = call.parameters["id"] ?: ""
            call.respondBody(demoService.cancelJob(id))
        }

        post("/api/demo/jobs/{id}/scenes/{scene}") {
            val id = call.parameters["id"] ?: ""
            val scene = call.parameters["scene"] ?: ""
            val body = call.receiveBody(DemoSceneEdit::class.java, 512000)
            call.respondBody(demoService.editScene(id, scene, body))
        }

        post("/api/demo/jobs/{id}/export") {
            val id = call.parameters["id"] ?: ""
            val body = call.receiveBody(DemoExportRequest::class.java, 512000)
            call.respondBody(demoService.exportJob(id, body.formats))
        }

        get("/api/demo/jobs/{id}/frames/{scene}") {
            val id = call.parameters["id"] ?: ""
            val scene = call.parameters["scene"] ?: ""
            val file = demoService.fetchFrame(id, scene)
            // Only a ".jpg" suffix maps to JPEG. Any other name, including ".jpeg", is served as
            // PNG.
            val ct = if (file.fileName.toString().endsWith(".jpg")) ContentType.Image.JPEG else ContentType.Image.PNG
            call.respond(LocalPathContent(file, ct))
        }

        get("/api/demo/jobs/{id}/files/{name}") {
            val name = call.parameters["name"] ?: ""
            val id = call.parameters["id"] ?: ""
            val file = demoService.fetchFile(id, name)
            // The type comes from the requested name, not the resolved file. For example,
            // "demo.mp4" gives video/mp4, while a name with no dot is compared whole and falls to
            // octet-stream.
            val ct = when (name.substringAfterLast('.')) {
                "mp4" -> ContentType.Video.MP4
                "png" -> ContentType.Image.PNG
                "html" -> ContentType.Text.Html
                "srt" -> ContentType.parse("application/x-subrip")
                else -> ContentType.Application.OctetStream
            }
            // HTML and PNG are shown inline; everything else is offered as a download
            if (ct != ContentType.Text.Html && ct != ContentType.Image.PNG) {
                // For example, "captions.srt" gets an attachment disposition with filename
                // captions.srt, so browsers save it instead of displaying it.
                call.response.header(HttpHeaders.ContentDisposition, ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, name).toString())
            }
            call.respond(LocalPathContent(file, ct))
        }
    }

    companion object
}

// endregion
