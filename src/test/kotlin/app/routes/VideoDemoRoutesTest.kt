/*
 * Covers the video-demo routes. A demo is created over a page that TestPilotApp serves, then given
 * a script and armed. It records a take, places spoken lines, fits them and exports an MP4. The
 * test then reads the page, files, thumbnail and zip download the demo serves, and deletes it.
 * post returns the status with the parsed body; status() asserts 200, uses the body as the failure
 * message and returns the body. A second test checks unknown demos, URL and file-name checks, and
 * the 409 answers for work a demo is not ready for.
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
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Video demos of a page: a take in headless Chromium, lines said by espeak-ng, an MP4 by FFmpeg. */
class VideoDemoRoutesTest {
    @TempDir lateinit var dataDir: Path

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any): Pair<Int, JsonNode> =
        client.post(path) { setBody(Json.write(body)) }.let { it.status.value to Json.mapper.readTree(it.bodyAsText()) }

    /**
     * Fails with the body as its message unless the status is 200.
     */
    private fun status(pair: Pair<Int, JsonNode>): JsonNode = pair.also { assertEquals(200, it.first, it.second.toString()) }.second

    @Test
    fun `a demo is scripted, recorded, narrated, fitted and exported as an MP4 whose page, thumbnail and download are served`() {
        // use closes the app once the test is over; its origin is the demo's URL.
        TestPilotApp().use { app ->
            testApplication {
                installRoutes(appServer(dataDir))
                // Two script lines give two scenes, which is why scene-2 audio exists later.
                val demo = status(post("/api/video-demos", mapOf("title" to "Tea shop tour", "url" to "${app.origin}/", "script" to listOf("Welcome to the shop.", "Sign in to see the tea."))))
                val base = "/api/video-demos/${demo["id"].asString()}"
                // The data directory is fresh per test, so this demo is the only one listed.
                assertEquals(1, Json.mapper.readTree(client.get("/api/video-demos").bodyAsText()).size())
                assertTrue("stand-in" in status(post("$base/script", mapOf("note" to "Say it warmly")))["scriptNote"].asString().lowercase())
                assertTrue(status(post("$base/arm", emptyMap<String, Any>()))["armed"].asBoolean())

                // A 1.5-second take at 320 by 240.
                val taken = status(post("$base/take", mapOf("recording" to mapOf("seconds" to 1.5, "width" to 320, "height" to 240))))
                assertEquals("RECORDED", taken["state"].asString())
                assertTrue(taken["take"]["frames"].asInt() > 0)
                // Two lines said nearly at once: fitting moves the second after the first has ended.
                status(post("$base/say-at", mapOf("atMs" to 200)))
                // The scenes are read before fitting, so first keeps the first scene's timing.
                val said = status(post("$base/say-at", mapOf("atMs" to 300, "voice" to "en-us")))["scenes"]
                val first = said[0]
                val fitted = status(post("$base/fit", emptyMap<String, Any>()))
                val second = fitted["scenes"][1]
                // If the first scene starts at 200 and lasts 1800 ms, the second moves to 2250,
                // 250 ms after the first ends; the fitted duration then ends with the second
                // scene.
                assertEquals(first["atMs"].asLong() + first["durationMs"].asLong() + 250, second["atMs"].asLong())
                assertEquals(second["atMs"].asLong() + second["durationMs"].asLong(), fitted["durationMs"].asLong())

                val exported = status(post("$base/mp4", emptyMap<String, Any>()))
                assertEquals("EXPORTED", exported["state"].asString())
                val video = client.get("$base/page/video.mp4").readRawBytes()
                // Bytes 4 to 7 of an MP4 file name its ftyp box.
                assertEquals("ftyp", String(video, 4, 4))
                val file = Files.write(dataDir.resolve("got.mp4"), client.get("$base/files/video.mp4").readRawBytes())
                // ffprobe prints each stream's codec type and the file's duration in seconds, one
                // per line.
                val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration", "-of", "csv=p=0", file.toString())
                    .redirectErrorStream(true).start().inputStream.bufferedReader().readText()
                assertTrue("video" in probe && "audio" in probe, probe)
                // Exactly one line parses as a number, the duration, which may fall up to 100 ms
                // short of the fitted duration.
                assertTrue(probe.lines().mapNotNull { it.toDoubleOrNull() }.single() * 1000 >= fitted["durationMs"].asLong() - 100, probe)
                assertTrue("Welcome to the shop." in client.get("$base/files/captions.srt").bodyAsText())

                val page = client.get("$base/page/index.html")
                // The page is served sandboxed, with only scripts allowed.
                assertEquals("sandbox allow-scripts", page.headers["Content-Security-Policy"])
                assertTrue("audio/scene-2.wav" in page.bodyAsText())
                assertEquals("RIFF", String(client.get("$base/page/audio/scene-2.wav").readRawBytes(), 0, 4))
                // JPEG files begin with byte 0xFF.
                assertEquals(0xFF.toByte(), client.get("$base/thumbnail.jpg").readRawBytes()[0])
                val download = client.get("$base/download")
                // Spaces in the title become hyphens in the zip's file name.
                assertTrue("Tea-shop-tour.zip" in download.headers["Content-Disposition"].orEmpty())
                // ZIP files begin with PK.
                assertEquals("PK", String(download.readRawBytes(), 0, 2))

                // After deletion the demo answers 404.
                assertEquals(200, client.delete(base).status.value)
                assertEquals(404, client.get(base).status.value)
            }
        }
    }

    @Test
    fun `unknown demos are 404 and file and scene names are checked`() = testApplication {
        installRoutes(appServer(dataDir))
        assertEquals(404, client.get("/api/video-demos/nope").status.value)
        assertEquals(404, client.post("/api/video-demos/nope/mp4").status.value)
        // A file URL is refused at creation.
        assertEquals(400, client.post("/api/video-demos") { setBody(Json.write(mapOf("title" to "Files", "url" to "file:///etc/passwd"))) }.status.value)
        val base = "/api/video-demos/" + status(post("/api/video-demos", mapOf("title" to "Files", "url" to "http://127.0.0.1:9/")))["id"].asString()
        // An encoded ../ is refused, and demo.json is not served through files; video.mp4 is a
        // valid name but does not exist yet.
        assertEquals(400, client.get("$base/files/..%2Fdemo.json").status.value)
        assertEquals(400, client.get("$base/files/demo.json").status.value)
        assertEquals(404, client.get("$base/files/video.mp4").status.value)
        // Audio names are checked the same way: an encoded ../ is refused, and a valid scene name
        // with no audio is 404.
        assertEquals(400, client.get("$base/page/audio/..%2Fdemo.wav").status.value)
        assertEquals(404, client.get("$base/page/audio/scene-1.wav").status.value)
        // No take yet: nothing to export; no lines: nothing to say.
        assertEquals(409, client.post("$base/mp4").status.value)
        assertEquals(409, client.post("$base/say-at") { setBody(Json.write(mapOf("atMs" to 0))) }.status.value)
    }
}
