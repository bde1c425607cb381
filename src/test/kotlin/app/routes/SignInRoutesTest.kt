/*
 * Tests the sign-in flow. A request is raised through /api/find-bugs/sign-ins/ask, which does not
 * return until the request is kept or declined, so the tests run it in async and await it later.
 * waitForAsk polls the list of pending requests until exactly one appears. The request is kept
 * while a live screen socket is open on the page, and the saved sign-in holds the page's cookie.
 * The second test checks the refusals: keeping with no folder open, keeping with no screen, a
 * screen on a non-loopback URL, and declining a request.
 */
package app.routes

import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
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
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class SignInRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    /**
     * Returns the status together with the parsed body, or null when the body is not JSON.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any): Pair<Int, JsonNode?> =
        client.post(path) { setBody(Json.write(body)) }.let { it.status.value to runCatching { Json.mapper.readTree(it.bodyAsText()) }.getOrNull() }

    /**
     * Writes a Python file before opening the folder so that it has content; the open must return
     * 200.
     */
    private suspend fun ApplicationTestBuilder.openFolder() {
        Files.writeString(folder.resolve("app.py"), "def main():\n    pass\n")
        assertEquals(200, post("/api/open", mapOf("path" to folder.toString())).first)
    }

    /**
     * Polls up to 100 times at 100 ms and returns the single pending request. A list of any other
     * size counts as not yet asked.
     */
    private suspend fun ApplicationTestBuilder.waitForAsk(): JsonNode {
        repeat(100) {
            val asked = Json.mapper.readTree(client.get("/api/find-bugs/sign-ins").bodyAsText())["requests"]
            if (asked.size() == 1) return asked[0]
            delay(100)
        }
        error("the sign-in was never asked for")
    }

    @Test
    fun `a sign-in is asked, made on the live Chromium screen and kept`() {
        // A JDK HTTP server on loopback with port 0, so the system picks a free port. It serves a
        // page titled Shop and sets a sid cookie, which must later show up in the saved sign-in.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/") { exchange ->
            val html = "<html><head><title>Shop</title></head><body>Sign in</body></html>".toByteArray()
            exchange.responseHeaders.add("Set-Cookie", "sid=abc; Path=/")
            exchange.sendResponseHeaders(200, html.size.toLong())
            exchange.responseBody.use { it.write(html) }
        }
        page.start()
        val url = "http://127.0.0.1:${page.address.port}/"
        try {
            testApplication { coroutineScope {
                installRoutes(appServer(dataDir))
                openFolder()
                // ask blocks until the sign-in is kept, so it runs concurrently while the screen
                // is driven.
                val ask = async { post("/api/find-bugs/sign-ins/ask", mapOf("root" to folder.toString(), "name" to "user", "url" to url)) }
                waitForAsk()
                var jpeg = false
                var title = ""
                createClient { install(WebSockets) }.webSocket("/api/find-bugs/sign-ins/screen?name=user&url=$url&width=640&height=480") {
                    while (!jpeg || title != "Shop") {
                        val bytes = (incoming.receive() as Frame.Binary).readBytes()
                        if (bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) jpeg = true
                        else title = Json.mapper.readTree(bytes)["title"].asString()
                    }
                    // keep is sent while the screen socket is still open, because keeping needs a
                    // live screen for that name.
                    val (status, kept) = post("/api/find-bugs/sign-ins/keep", mapOf("name" to "user"))
                    assertEquals(200, status)
                    assertEquals(true, kept!!["kept"].asBoolean())
                }
                assertEquals(true, ask.await().second!!["kept"].asBoolean())
                // Closing the screen ends its browser.
                var waits = 0
                // The screen's browser runs as a child process of the test JVM. Waits up to about
                // ten seconds for every descendant process to exit.
                while (ProcessHandle.current().descendants().anyMatch { it.isAlive } && waits++ < 100) delay(100)
                assertTrue(ProcessHandle.current().descendants().noneMatch { it.isAlive })
                // Looks for user.json anywhere under the data directory's sign-ins folder; single
                // requires exactly one such file.
                val saved = Files.walk(dataDir.resolve("find-bugs/sign-ins")).use { files -> files.filter { it.fileName.toString() == "user.json" }.toList() }
                assertTrue(Files.readString(saved.single()).contains("\"sid\""))
            } }
        } finally {
            // Stops the page server even when the test fails.
            page.stop(0)
        }
    }

    @Test
    fun `sign-ins need an open folder, a loopback url and a screen to keep, and a request can be declined`() = testApplication { coroutineScope {
        installRoutes(appServer(dataDir))
        // Before any folder is open, keep returns 409.
        assertEquals(409, post("/api/find-bugs/sign-ins/keep", mapOf("name" to "user")).first)
        openFolder()
        // No root is given here; the URL is on loopback and never needs to answer.
        val ask = async { post("/api/find-bugs/sign-ins/ask", mapOf("name" to "user", "url" to "http://localhost:9/")) }
        val asked = waitForAsk()
        // A request is pending but no screen is open for it, so keep returns 404.
        assertEquals(404, post("/api/find-bugs/sign-ins/keep", mapOf("name" to "user")).first)
        // example.com is not a loopback address, so the screen is refused.
        createClient { install(WebSockets) }.webSocket("/api/find-bugs/sign-ins/screen?name=user&url=http://example.com/") {
            assertEquals(CloseReason.Codes.CANNOT_ACCEPT.code, closeReason.await()?.code)
        }
        // Declining by request id answers the pending ask, which then returns kept as false.
        assertEquals(true, post("/api/find-bugs/sign-ins/decline", mapOf("id" to asked["id"].asString())).second!!["answered"].asBoolean())
        assertEquals(false, ask.await().second!!["kept"].asBoolean())
    } }
}
