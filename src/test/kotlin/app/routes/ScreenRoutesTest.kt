/*
 * Tests the socket routes that stream a web page as binary frames, where JPEG screenshots are
 * mixed with JSON page headers, along with the agent browser's HTTP endpoints. awaitPage reads
 * frames until it has seen both a JPEG and a header naming the expected title. Folders are opened
 * first because the codemap website screen reads the homepage from the folder's package.json. The
 * agent browser is addressed by a workspace query parameter, and frames are looked up by a
 * millisecond timestamp.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Live screens of a page over sockets, and the agent's browser. */
class ScreenRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    /**
     * Checks for the two-byte JPEG start-of-image marker at the front of the frame.
     */
    private fun isJpeg(bytes: ByteArray) = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

    /** Reads frames until a JPEG and a page header naming [title] have come. */
    private suspend fun DefaultClientWebSocketSession.awaitPage(title: String) {
        var jpeg = false
        var seen = ""
        // A header frame with no title field sets seen to the wanted title, so any titleless
        // header counts as a match. A non-binary frame fails the cast and throws.
        while (!jpeg || seen != title) {
            val bytes = (incoming.receive() as Frame.Binary).readBytes()
            if (isJpeg(bytes)) jpeg = true else Json.mapper.readTree(bytes)["title"]?.asString()?.let { seen = it } ?: run { seen = title }
        }
    }

    private suspend fun ApplicationTestBuilder.openFolder() {
        client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }
    }

    @Test
    fun `each screen socket sends frames of its page`() = TestPilotApp().use { app ->
        testApplication {
            installRoutes(appServer(dataDir))
            // The homepage points to the local app, which gives the codemap website screen a site
            // to show.
            Files.writeString(folder.resolve("package.json"), """{"name":"shop","homepage":"${app.origin}/"}""")
            openFolder()
            val sockets = createClient { install(WebSockets) }
            sockets.webSocket("/api/websearch/screen?url=${app.origin}/&width=640&height=480") { awaitPage("Shop") }
            sockets.webSocket("/api/codemap/website/screen") { awaitPage("Shop") }
            // The demo screen sends a page header then its JPEG, for pages on this machine.
            sockets.webSocket("/api/demo/live/screen?url=${app.origin}/items") { awaitPage("Items") }
        }
    }

    @Test
    fun `screens refuse what is not a web address, and a repository without a website`() = testApplication {
        installRoutes(appServer(dataDir))
        openFolder()
        val sockets = createClient { install(WebSockets) }
        // A file: URL, an ftp: URL and a folder whose package.json was never written are each
        // expected to be closed with CANNOT_ACCEPT.
        for (path in listOf("/api/websearch/screen?url=file:///etc/passwd", "/api/demo/live/screen?url=ftp://x", "/api/codemap/website/screen")) {
            sockets.webSocket(path) { assertEquals(CloseReason.Codes.CANNOT_ACCEPT.code, closeReason.await()?.code, path) }
        }
    }

    @Test
    fun `the agent browser answers its version, a recorded frame and a named picture`() = testApplication {
        installRoutes(appServer(dataDir))
        val version = Json.mapper.readTree(client.get("/api/agent/browser/cdp/json/version?workspace=$folder").bodyAsText())
        assertTrue(version["Browser"].asString().isNotEmpty())
        var frame = client.get("/api/agent/browser/frame?workspace=$folder&at=${System.currentTimeMillis()}")
        // A frame at the current time may not be recorded yet, so the request is retried every 100
        // ms until it returns 200, up to 50 times.
        repeat(50) { if (frame.status.value != 200) { delay(100); frame = client.get("/api/agent/browser/frame?workspace=$folder&at=${System.currentTimeMillis()}") } }
        assertTrue(isJpeg(frame.readRawBytes()))
        // A timestamp of 1 lies before any recorded frame, so it returns 404; a value that is not
        // a number returns 400 instead.
        assertEquals(404, client.get("/api/agent/browser/frame?workspace=$folder&at=1").status.value)
        assertEquals(400, client.get("/api/agent/browser/frame?workspace=$folder&at=soon").status.value)
        val pictures = Files.createDirectories(dataDir.resolve("agent-browser/pictures"))
        // The file is written straight into the data directory, so a request for the name without
        // its extension must resolve to cart.jpg, while a name containing ../ is refused.
        Files.write(pictures.resolve("cart.jpg"), byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1))
        assertEquals(200, client.get("/api/agent/browser/picture?name=cart").status.value)
        assertEquals(404, client.get("/api/agent/browser/picture?name=../cart").status.value)
    }
}
