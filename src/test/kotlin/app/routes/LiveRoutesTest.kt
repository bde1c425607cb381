/*
 * Exercises live inspect, the pty terminal and the memory watch through HTTP and WebSocket routes.
 * The post helper returns the status together with the body parsed as JSON, or null if the body
 * does not parse. json does the same for a frame, and binary wraps a value as one. The inspect
 * test attaches to the page of a TestPilotApp, maps a line of home.html to that page's elements,
 * and checks that a plugin socket must begin with a hello carrying the install token. The terminal
 * test streams a shell until it exits, and the memory test reads one reading and asks for a
 * collection.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Job 5 without LiveWire: live inspect in Chromium, a pty terminal, the memory watch. */
class LiveRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any): Pair<Int, JsonNode?> =
        client.post(path) { setBody(Json.write(body)) }.let { it.status.value to runCatching { Json.mapper.readTree(it.bodyAsText()) }.getOrNull() }

    /**
     * A non-binary frame fails the cast, and bytes that are not JSON fail readTree; both give null
     * instead of throwing.
     */
    private fun json(frame: Frame): JsonNode? = runCatching { Json.mapper.readTree((frame as Frame.Binary).readBytes()) }.getOrNull()

    private fun binary(value: Any) = Frame.Binary(true, Json.write(value).toByteArray())

    /**
     * use closes the TestPilotApp when the block ends, whether the test passes or fails.
     */
    @Test
    fun `live inspect shows a code line's elements in Chromium, and plugins need the token`() = TestPilotApp().use { app ->
        testApplication {
            installRoutes(appServer(dataDir))
            Files.createDirectories(folder.resolve("pages"))
            Files.writeString(folder.resolve("pages/home.html"), "<h1>Shop</h1>\n<a href=\"/login\">Sign in</a> <a href=\"/about\">About</a>\n")
            post("/api/open", mapOf("path" to folder.toString()))
            val sockets = createClient { install(WebSockets) }
            sockets.webSocket("/api/liveinspect/stream") {
                // The stream sends a snapshot first. Reading it before attaching keeps the later
                // receive calls in step with the events.
                assertEquals("snapshot", json(incoming.receive())!!["type"].asString())
                val target = post("/api/liveinspect/attach/web", mapOf("url" to app.origin + "/")).second!!
                assertEquals("Shop", target["name"].asString())
                assertEquals("target.attached", json(incoming.receive())!!["type"].asString())
                // The second line of home.html holds the two links, so the elements shown for the
                // target are their texts, in page order.
                val focus = post("/api/liveinspect/focus", mapOf("file" to "pages/home.html", "line" to 2, "reveal" to true)).second!!
                val shown = focus["elements"][target["id"].asString()]
                assertEquals(listOf("Sign in", "About"), shown.asSequence().map { it["text"].asString() }.toList())
                // One focus call emits two events on the stream, code.focus and then page.focus.
                assertEquals(listOf("code.focus", "page.focus"), List(2) { json(incoming.receive())!!["type"].asString() })
                // An unknown target id answers 404.
                assertEquals(404, post("/api/liveinspect/focus", mapOf("file" to "pages/home.html", "targetId" to "web-99")).first)
                assertEquals(true, post("/api/liveinspect/disconnect", mapOf("targetId" to target["id"].asString())).second!!["disconnected"].asBoolean())
                // Disconnecting the same target a second time answers false instead of failing.
                assertEquals(false, post("/api/liveinspect/disconnect", mapOf("targetId" to target["id"].asString())).second!!["disconnected"].asBoolean())
                // An Android launch is expected to answer 503 here.
                assertEquals(503, post("/api/liveinspect/launch/android", mapOf("packageName" to "com.example.shop")).first)
            }
            // A plugin socket is closed unless its first frame is a hello with the token.
            sockets.webSocket("/api/liveinspect/target") {
                send(binary(mapOf("type" to "pick")))
                // VIOLATED_POLICY is close code 1008. closeReason completes once the server closes
                // the socket.
                assertEquals(CloseReason.Codes.VIOLATED_POLICY.code, closeReason.await()?.code)
            }
            // Installing plugins hands out the token that a plugin's hello must carry.
            val token = post("/api/liveinspect/plugins/install", emptyMap<String, Any>()).second!!["token"].asString()
            sockets.webSocket("/api/liveinspect/target") {
                send(binary(mapOf("type" to "hello", "token" to token, "platform" to "flutter", "name" to "Shop")))
                // After a valid hello the server replies with a mode message. The status then
                // lists only the flutter target, because the web target was disconnected above.
                assertEquals("mode", json(incoming.receive())!!["type"].asString())
                val targets = Json.mapper.readTree(client.get("/api/liveinspect/status").bodyAsText())["targets"]
                assertEquals(listOf("flutter"), targets.asSequence().map { it["kind"].asString() }.toList())
            }
        }
    }

    @Test
    fun `a pty terminal runs echo, tells its exit, and unknown ids are 404`() = testApplication {
        installRoutes(appServer(dataDir))
        post("/api/open", mapOf("path" to folder.toString()))
        // The shell expands $((40+2)), so seeing hi-42 shows the command actually ran instead of
        // being echoed back as typed.
        val id = post("/api/terminal", mapOf("input" to "echo hi-$((40+2))")).second!!["id"].asString()
        createClient { install(WebSockets) }.webSocket("/api/terminal/$id/stream") {
            var seen = ""
            // Output arrives as raw binary chunks that may split text, so the chunks are appended
            // until hi-42 appears.
            while ("hi-42" !in seen) seen += String((incoming.receive() as Frame.Binary).readBytes())
            // \r acts as pressing Enter in the pty, and exit 3 ends the shell with status 3.
            send(binary(mapOf("type" to "input", "data" to "exit 3\r")))
            while (true) {
                // Frames that are not JSON, such as further output, are skipped until the exit
                // message arrives.
                val frame = json(incoming.receive()) ?: continue
                if (frame["type"]?.asString() == "exit") return@webSocket assertEquals(3, frame["code"].asInt())
            }
        }
        // The session stays listed after its shell exits, with alive false.
        assertEquals(false, Json.mapper.readTree(client.get("/api/terminal").bodyAsText())[0]["alive"].asBoolean())
        assertEquals(200, post("/api/terminal/kill", mapOf("id" to id)).first)
        // The first kill removes the session, so a second kill answers 404 and a new stream for
        // that id is closed with CANNOT_ACCEPT.
        assertEquals(404, post("/api/terminal/kill", mapOf("id" to id)).first)
        createClient { install(WebSockets) }.webSocket("/api/terminal/$id/stream") {
            assertEquals(CloseReason.Codes.CANNOT_ACCEPT.code, closeReason.await()?.code)
        }
    }

    @Test
    fun `the memory watch sends a reading and gc answers one`() = testApplication {
        installRoutes(appServer(dataDir))
        createClient { install(WebSockets) }.webSocket("/api/system/memory/watch") {
            val frame = json(incoming.receive())!!
            assertEquals("memory", frame["type"].asString())
            // heapUsed is read as a long and only has to be positive.
            assertTrue(frame["memory"]["heapUsed"].asLong() > 0)
        }
        assertTrue(post("/api/system/memory/gc", emptyMap<String, Any>()).second!!["heapMax"].asLong() > 0)
    }
}
