/*
 * Drives one chat's whole life through the HTTP and socket routes of an in-process server. Each
 * test builds that server over a fresh temporary data directory and opens a temporary folder
 * before making a project. The helpers wrap the test client: post returns the status with the
 * parsed reply, get parses a reply and status reads only the code. Reruns finish in the
 * background, so ranTo polls the chat until its last run leaves the running state. The first test
 * needs a TestPilotApp for a real site to run against, while the second needs none and checks what
 * the routes refuse.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Test chats through `/api/testpilot/…/chats`: the talk, reruns in Chromium, the kept case, the live sockets. */
class TestChatRoutesTest {
    /**
     * Each test gets its own empty directories: dataDir holds the server's stored state, and
     * folder is what /api/open opens, so projects and kept files live there.
     */
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    /**
     * The parsed reply is paired with the status code, and runCatching turns a body that is not
     * JSON, such as an empty one, into null; callers that expect a body unwrap it with !!.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any = emptyMap<String, Any>()): Pair<Int, JsonNode?> =
        client.post(path) { setBody(Json.write(body)) }.let { it.status.value to runCatching { Json.mapper.readTree(it.bodyAsText()) }.getOrNull() }

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.status(path: String): Int = client.get(path).status.value

    /**
     * The folder must be opened before the project call, which then creates a project named shop
     * and returns only its id, not a route prefix.
     */
    private suspend fun ApplicationTestBuilder.project(): String {
        post("/api/open", mapOf("path" to folder.toString()))
        return post("/api/testpilot/projects", mapOf("name" to "shop")).second!!["id"].asString()
    }

    /**
     * Polls lastRun up to 300 times with 100 ms between, so a run gets about 30 seconds to end.
     * The first state other than running is asserted against state, with the run's JSON as the
     * failure message, and the run is returned so callers can read its steps and pictures.
     */
    private suspend fun ApplicationTestBuilder.ranTo(id: String, state: String): JsonNode {
        repeat(300) {
            val run = get("/api/testpilot/chats/$id")["lastRun"]
            if (run["state"].asString() != "running") return run.also { assertEquals(state, it["state"].asString(), it.toString()) }
            delay(100)
        }
        // Reached only when every poll still saw running.
        error("the run never ended")
    }

    @Test
    fun `a chat talks, reruns its flow in Chromium, keeps it as a test case, shows its page and closes`() = TestPilotApp().use { app ->
        testApplication {
            installRoutes(appServer(dataDir))
            val project = project()
            // Above the --- line is the start url and below it the steps; asserting that Sign in
            // is not visible on the sign-in page makes the run fail at step 2.
            val failing = "url: ${app.origin}/login\n---\n- launchApp\n- assertNotVisible: Sign in"
            // A first message that is itself a flow becomes the chat's flow word for word, and the
            // chat's second message is the reply checked next.
            val chat = post("/api/testpilot/projects/$project/chats", mapOf("message" to failing, "target" to app.origin)).second!!
            val id = chat["id"].asString()
            assertEquals(failing, chat["flow"].asString())
            assertContains(chat["messages"][1]["text"].asString(), "stand-in")
            // Sockets need a separate client with the WebSockets plugin installed, which the
            // default test client lacks.
            val sockets = createClient { install(WebSockets) }
            val live = sockets.webSocketSession("/api/testpilot/chats/$id/live")
            // The live socket sends binary frames holding JSON, and the first one after connecting
            // has type chat.
            assertEquals("chat", Json.mapper.readTree((live.incoming.receive() as Frame.Binary).readBytes())["type"].asString())

            // Rerun answers at once while the run is still running. ranTo then waits for the
            // failure, and steps index 1 is the second step, the failing assertion.
            assertEquals("running", post("/api/testpilot/chats/$id/rerun").second!!["state"].asString())
            assertEquals("FAILED", ranTo(id, "failed")["steps"][1]["status"].asString())
            // Fix needs a run to work from, and its newest message names the failed step by its
            // one-based number, Step 2.
            assertContains(post("/api/testpilot/chats/$id/fix").second!!["messages"].last()["text"].asString(), "Step 2")

            // A message that is a flow becomes the chat's flow; its run passes and keeps its picture.
            val flow = "url: ${app.origin}/login\n---\n- launchApp\n- tapOn: Name\n- inputText: ada\n- tapOn: Password\n" +
                "- inputText: secret\n- pressKey: Enter\n- assertVisible: Welcome, ada\n- takeScreenshot: home"
            assertEquals(flow, post("/api/testpilot/chats/$id/messages", mapOf("text" to flow)).second!!["flow"].asString())
            post("/api/testpilot/chats/$id/rerun")
            assertEquals("home.png", ranTo(id, "passed")["pictures"][0].asString())
            // The picture route serves the run's screenshot, and its first byte 0x89 is the first
            // byte of the PNG signature.
            assertEquals(0x89.toByte(), client.get("/api/testpilot/chats/$id/pictures/home.png").readRawBytes()[0])

            // Confirming keeps the chat's current flow as a project test case under the given name
            // and answers with the case id, whose stored flow then matches.
            val case = post("/api/testpilot/chats/$id/confirm", mapOf("name" to "Sign in")).second!!["testCase"].asString()
            assertEquals(flow, get("/api/testpilot/projects/$project/cases/$case")["flow"].asString())

            // Items are behind the sign-in: once the project's sign-in is kept, a chat's flow starts signed in.
            val setup = "/api/testpilot/projects/$project/setup"
            // The setup keeps the site and its account, and the sign-in call after it signs in and
            // keeps the session for later flows.
            post(setup, mapOf("origin" to app.origin, "signInUrl" to "${app.origin}/login", "username" to "ada", "password" to "secret"))
            assertEquals(true, post("$setup/sign-in").second!!["signedIn"].asBoolean())
            // /items is shown only to a signed-in visitor, so a passing run proves the kept
            // sign-in was used.
            post("/api/testpilot/chats/$id/messages", mapOf("text" to "url: ${app.origin}/items\n---\n- launchApp\n- assertVisible: Tea"))
            post("/api/testpilot/chats/$id/rerun")
            ranTo(id, "passed")

            // The screen sends a page header then its JPEG; a watch moves the page.
            sockets.webSocket("/api/testpilot/chats/$id/screen") {
                // The loop reads frames until a page header reports a url ending in /items. The
                // watch is posted only once, after the first JPEG, so the loop can end once a
                // header reports the moved page.
                var url = ""
                var jpegs = 0
                while (!url.endsWith("/items")) {
                    val bytes = (incoming.receive() as Frame.Binary).readBytes()
                    // A frame starting with 0xFF 0xD8, the JPEG start marker, is a screen image;
                    // any other frame is parsed as a JSON page header.
                    if (bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) {
                        if (jpegs++ == 0) assertEquals(200, post("/api/testpilot/chats/$id/watch", mapOf("url" to "${app.origin}/items")).first)
                    } else {
                        val header = Json.mapper.readTree(bytes)
                        assertEquals("page", header["type"].asString())
                        url = header["url"].asString()
                    }
                }
            }

            // After close, the server ends the live socket, so the for loop stops and last holds
            // the final frame, whose chat state is closed.
            assertEquals(true, post("/api/testpilot/chats/$id/close").second!!["closed"].asBoolean())
            var last: JsonNode? = null
            for (frame in live.incoming) last = Json.mapper.readTree((frame as Frame.Binary).readBytes())
            assertEquals("closed", last!!["chat"]["state"].asString())
            var waits = 0
            // Waits up to about 10 seconds for every child process of the test JVM, such as the
            // browser the reruns used, to exit, then asserts that none is still alive.
            while (ProcessHandle.current().descendants().anyMatch { it.isAlive } && waits++ < 100) delay(100)
            assertTrue(ProcessHandle.current().descendants().noneMatch { it.isAlive })
        }
    }

    @Test
    fun `chats need known ids and a flow, runs start at the project's origin and stop, pictures are the chat's own`() = testApplication {
        installRoutes(appServer(dataDir))
        // An unknown chat id gives 404, while an id that is only a space gives 400.
        assertEquals(404, status("/api/testpilot/chats/nochat"))
        assertEquals(400, status("/api/testpilot/chats/%20"))
        assertEquals(404, post("/api/testpilot/projects/nope/chats", mapOf("message" to "hi")).first)
        val project = project()
        val chat = post("/api/testpilot/projects/$project/chats", mapOf("message" to "Test that a signed-in person sees the items")).second!!
        val id = chat["id"].asString()
        // A plain-language message yields no flow, so flow is null, and confirm, rerun and fix
        // each answer 409 until a flow exists.
        assertTrue(chat["flow"].isNull)
        assertEquals(409, post("/api/testpilot/chats/$id/confirm").first)
        assertEquals(409, post("/api/testpilot/chats/$id/rerun").first)
        assertEquals(409, post("/api/testpilot/chats/$id/fix").first)
        // Watch refuses an address that is not http with 400.
        assertEquals(400, post("/api/testpilot/chats/$id/watch", mapOf("url" to "file:///etc/passwd")).first)

        // Without its own url a flow starts at the project's origin, which this project has not set.
        post("/api/testpilot/chats/$id/messages", mapOf("text" to "- launchApp\n- tapOn: Items"))
        // The flow has no url and the project's setup has no origin, so rerun is refused with a
        // message mentioning the address.
        assertContains(post("/api/testpilot/chats/$id/rerun").second!!["message"].asString(), "address")
        // This flow points at a loopback url the test does not serve, so stop is called while the
        // run is under way and the run's state then reads stopped.
        post("/api/testpilot/chats/$id/messages", mapOf("text" to "url: http://127.0.0.1:9/\n---\n- launchApp\n- assertVisible: Nowhere"))
        post("/api/testpilot/chats/$id/rerun")
        assertEquals(true, post("/api/testpilot/chats/$id/stop").second!!["stopped"].asBoolean())
        assertEquals("stopped", get("/api/testpilot/chats/$id")["lastRun"]["state"].asString())

        // The ..%2F in the picture name is an encoded parent step toward the chat's own JSON, and
        // it must answer 404 like a missing picture. A blank name answers 400 instead.
        assertEquals(404, status("/api/testpilot/chats/$id/pictures/..%2F$id.json"))
        assertEquals(404, status("/api/testpilot/chats/$id/pictures/home.png"))
        assertEquals(400, status("/api/testpilot/chats/$id/pictures/%20"))
    }
}
