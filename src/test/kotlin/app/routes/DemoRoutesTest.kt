/*
 * Exercises the flow routes used by the Chrome extension and the demo studio routes. The recording
 * tests run against a TestPilotApp, whose origin they record from and which use closes afterwards.
 * Flows are saved with steps and screenshots and turned into a demo job; await then polls until
 * the flow shows a video. Studio jobs record scenes, get edited, and export files, which are
 * checked by headers, leading bytes and an ffprobe duration. All helpers go through ask, and
 * openFolder must run first because it installs the routes.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The Chrome extension's flows and their demo videos; the demo studio's jobs, exports and needs. */
class DemoRoutesTest {
    /**
     * The app's data directory; the FFmpeg install is expected to link into it.
     */
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    // A GET, or a POST of [body] as JSON.
    private suspend fun ApplicationTestBuilder.ask(path: String, body: Any?) =
        if (body == null) client.get(path) else client.post(path) { setBody(Json.write(body)) }

    /**
     * Parses the body whatever the status, so an error body must be JSON too.
     */
    private suspend fun ApplicationTestBuilder.json(path: String, body: Any? = null): JsonNode = Json.mapper.readTree(ask(path, body).bodyAsText())

    private suspend fun ApplicationTestBuilder.status(path: String, body: Any? = null): Int = ask(path, body).status.value

    /** Asks [path] until [done] holds, for up to a minute. */
    private suspend fun ApplicationTestBuilder.await(path: String, done: (JsonNode) -> Boolean): JsonNode {
        // 240 polls, 250 ms apart, make up the minute. The node that satisfied done is returned.
        repeat(240) {
            json(path).let { if (done(it)) return it }
            delay(250)
        }
        error("$path did not settle")
    }

    /**
     * Installs the routes and opens folder; the answer to the open is not checked.
     */
    private suspend fun ApplicationTestBuilder.openFolder() {
        installRoutes(appServer(dataDir))
        client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }
    }

    @Test
    fun `a flow is saved, replayed into its demo video, shows its shots and is deleted`() = TestPilotApp().use { app ->
        testApplication {
            openFolder()
            // Only the first step carries a screenshot, as a JPEG data URL.
            val steps = listOf(mapOf("action" to "click", "text" to "Sign in", "screenshot" to "data:image/jpeg;base64,/9j/2Q=="), mapOf("action" to "input", "value" to "ada"))
            val id = json("/api/chrome/flows", mapOf("title" to "Sign in", "url" to "${app.origin}/", "steps" to steps))["id"].asString()
            assertEquals(listOf(id), json("/api/chrome/flows").toList().map { it["id"].asString() })
            val shot = client.get("/api/chrome/flows/$id/shots/0")
            assertEquals("image/jpeg", shot.headers["Content-Type"])
            // The shot arrives as binary bytes starting with 0xFF, not as the data URL's base64
            // text.
            assertEquals(0xFF.toByte(), shot.readRawBytes()[0])
            // Only step 0 has a shot, so index 1 is answered with 404.
            assertEquals(404, status("/api/chrome/flows/$id/shots/1"))

            val job = json("/api/chrome/flows/$id/demo", emptyMap<String, Any>())
            // The two steps give three scenes, step-0 to step-2.
            assertEquals(listOf("step-0", "step-1", "step-2"), job["scenes"].toList().map { it["name"].asString() })
            // The flow's video stays null until its job is done, and demoJob then names that job.
            val flow = await("/api/chrome/flows/$id") { !it["video"].isNull }
            assertEquals(job["id"].asString(), flow["demoJob"].asString())
            val video = client.get("/api/chrome/flows/$id/video")
            assertEquals("video/mp4", video.headers["Content-Type"])
            // In an MP4, bytes 4 to 8 hold the ftyp box type.
            assertEquals("ftyp", String(video.readRawBytes().copyOfRange(4, 8)))

            assertEquals(200, client.delete("/api/chrome/flows/$id").status.value)
            assertEquals(404, status("/api/chrome/flows/$id"))
        }
    }

    @Test
    fun `the studio finds FFmpeg, records a job, exports it, and cancels and deletes another`() = TestPilotApp().use { app ->
        testApplication {
            openFolder()
            // This test needs FFmpeg on the system.
            assertTrue(json("/api/demo/ffmpeg")["installed"].asBoolean())
            // Installing links the system's FFmpeg into the app's data; exports then run that one.
            assertEquals(dataDir.resolve("ffmpeg/ffmpeg").toString(), json("/api/demo/ffmpeg/install", emptyMap<String, Any>())["path"].asString())
            assertTrue(json("/api/demo/app", mapOf("origin" to app.origin))["reachable"].asBoolean())
            // Two one-second scenes, and only the first has narration.
            val scenes = listOf(mapOf("path" to "/", "say" to "The shop", "seconds" to 1), mapOf("path" to "/login", "seconds" to 1))
            val id = json("/api/demo/record", mapOf("title" to "Shop", "scenes" to scenes))["id"].asString()
            // Waits until the job has left recording, then picks it out of the list.
            val job = await("/api/demo/jobs") { jobs -> jobs.any { it["id"].asString() == id && it["state"].asString() != "recording" } }.first { it["id"].asString() == id }
            // If the job did not reach recorded, its detail becomes the assertion message.
            assertEquals("recorded", job["state"].asString(), job["detail"]?.asString())
            assertTrue(job["note"].asString().isNotBlank())
            assertEquals("image/jpeg", client.get("/api/demo/jobs/$id/frames/scene-2").headers["Content-Type"])
            // Gives scene-2 the narration that the SRT check below expects.
            json("/api/demo/jobs/$id/scenes/scene-2", mapOf("say" to "Sign in here"))

            // Files come back in the order of the requested formats.
            val exported = json("/api/demo/jobs/$id/export", mapOf("formats" to listOf("mp4", "srt", "png")))
            assertEquals(listOf("demo.mp4", "captions.srt", "poster.png"), exported["files"].toList().map { it.asString() })
            val mp4 = client.get("/api/demo/jobs/$id/files/demo.mp4")
            // Content-Disposition marks the file as a download.
            assertTrue(mp4.headers["Content-Disposition"]!!.startsWith("attachment"))
            val bytes = mp4.readRawBytes()
            assertEquals("ftyp", String(bytes.copyOfRange(4, 8)))
            // The video lasts the scenes' seconds, its last scene included.
            val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", Files.write(folder.resolve("demo.mp4"), bytes).toString()).start()
            // Two scenes of 1 second each make 2.0 seconds, allowed to be off by 0.05.
            assertEquals(2.0, probe.inputStream.reader().readText().trim().toDouble(), 0.05)
            // The edited narration of scene-2 is the caption running from 1 to 2 seconds.
            assertTrue("00:00:01,000 --> 00:00:02,000\nSign in here" in client.get("/api/demo/jobs/$id/files/captions.srt").bodyAsText())
            // The library is expected to hold three entries after the export.
            assertEquals(3, json("/api/demo/library").size())
            // Only the job's own files, by plain names, in the formats there are.
            assertEquals(400, status("/api/demo/jobs/$id/files/.hidden"))
            assertEquals(404, status("/api/demo/jobs/$id/files/demo.webm"))
            assertEquals(400, status("/api/demo/jobs/$id/export", mapOf("formats" to listOf("avi"))))

            // The second job gets its origin in the request, is cancelled at once and then
            // deleted, so only the first job remains.
            val other = json("/api/demo/record", mapOf("origin" to app.origin, "scenes" to scenes))["id"].asString()
            assertEquals("cancelled", json("/api/demo/jobs/$other/cancel", emptyMap<String, Any>())["state"].asString())
            assertEquals(200, client.delete("/api/demo/jobs/$other").status.value)
            assertEquals(listOf(id), json("/api/demo/jobs").toList().map { it["id"].asString() })
        }
    }

    @Test
    fun `unknown ids are 404 and names, formats and uploads are checked`() = testApplication {
        openFolder()
        // ..%2Fx is an encoded ../x used as a flow id, and it is answered 404 like an unknown id.
        for (path in listOf("/api/chrome/flows/nope", "/api/chrome/flows/nope/video", "/api/chrome/flows/..%2Fx/shots/0", "/api/demo/jobs/nope/frames/scene-1", "/api/demo/jobs/nope/files/demo.mp4")) {
            assertEquals(404, status(path), path)
        }
        assertEquals(404, status("/api/demo/jobs/nope/cancel", emptyMap<String, Any>()))
        assertEquals(404, client.delete("/api/demo/jobs/nope").status.value)
        // A clip is named for what its bytes are; a flow takes only a name the upload gave.
        assertEquals(415, client.post("/api/chrome/videos") { setBody("not a video") }.status.value)
        // The name is chosen from the uploaded bytes, and it is expected to end in .webm.
        val clip = Json.mapper.readTree(
            client.post("/api/chrome/videos") { setBody(byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte(), 0, 0, 0, 0)) }.bodyAsText(),
        )["video"].asString()
        assertTrue(clip.endsWith(".webm"))
        // The file exists, yet a name with ../ in front is refused with 400.
        assertEquals(400, status("/api/chrome/flows", mapOf("video" to "../$clip")))
        val flow = json("/api/chrome/flows", mapOf("title" to "Upload", "video" to clip))["id"].asString()
        // The flow serves the uploaded clip as video/webm.
        assertEquals("video/webm", client.get("/api/chrome/flows/$flow/video").headers["Content-Type"])
        // A job never recorded (no app registered) is refused before it starts.
        assertEquals(400, status("/api/demo/record", mapOf("scenes" to listOf(mapOf("path" to "/")))))
        // A file: origin is refused with 400.
        assertEquals(400, status("/api/demo/app", mapOf("origin" to "file:///etc")))
    }

    @Test
    fun `needs start in the open folder until ready, and its pages are suggested`() = testApplication {
        // The page links to a local URL, from which the suggestions derive an origin without the
        // trailing slash.
        Files.writeString(folder.resolve("index.html"), "<h1>Shop</h1><a href=\"http://localhost:8080/\">local</a>")
        openFolder()
        val kept = json("/api/demo/suggestions")["kept"]
        assertEquals("/", kept["items"][0]["scenes"][0]["path"].asString())
        assertEquals("http://localhost:8080", kept["origins"][0].asString())
        val needs = listOf(mapOf("name" to "greeter", "command" to "echo listening", "cwd" to "", "ready" to "listening"))
        assertEquals("greeter", json("/api/demo/needs", needs)[0]["name"].asString())
        // echo prints the ready text, so start reports ready.
        assertTrue(json("/api/demo/needs/start", needs[0])["ready"].asBoolean())
        // exit 3 ends without printing never, so ready is false.
        val failed = json("/api/demo/needs/start", mapOf("name" to "broken", "command" to "exit 3", "ready" to "never"))
        assertEquals(false, failed["ready"].asBoolean())
        // A cwd that climbs out of the open folder is refused with 400.
        assertEquals(400, status("/api/demo/needs/start", mapOf("name" to "x", "command" to "true", "cwd" to "../..")))
    }
}
