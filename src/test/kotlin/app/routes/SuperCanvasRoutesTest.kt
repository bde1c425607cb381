/*
 * Tests the board, page and chat routes. app opens a folder holding billing_service.py and
 * notes.md, and the prompts and instructions are chosen so they name these files. send sends GET
 * or DELETE without a body, and every other method as a JSON body with PUT or POST, returning the
 * status with the raw text, since several routes stream server-sent events instead of JSON. Pages
 * carry a version that every save and undo must match, and chats run in the background, so the
 * chat test polls until running turns false.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class SuperCanvasRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    /**
     * Any method other than GET, DELETE or PUT is sent as a POST.
     */
    private suspend fun ApplicationTestBuilder.send(method: String, path: String, body: Any? = null): Pair<Int, String> {
        val response = when (method) {
            "GET" -> client.get(path)
            "DELETE" -> client.delete(path)
            "PUT" -> client.put(path) { setBody(Json.write(body)) }
            else -> client.post(path) { setBody(Json.write(body)) }
        }
        return response.status.value to response.bodyAsText()
    }

    private fun tree(text: String): JsonNode = Json.mapper.readTree(text)

    private fun JsonNode.texts(field: String) = (0 until size()).map { get(it)[field].asString() }

    private fun app(test: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        installRoutes(appServer(dataDir))
        Files.writeString(folder.resolve("billing_service.py"), "def charge():\n    pass\n")
        Files.writeString(folder.resolve("notes.md"), "# Notes\n")
        assertEquals(200, send("POST", "/api/open", mapOf("path" to folder.toString())).first)
        test()
    }

    @Test
    fun `a board is built from a prompt, streamed, and saved from a template with an asset`() = app {
        // Only billing_service.py matches the prompt, and the board's note repeats the prompt.
        val board = tree(send("POST", "/api/supercanvas", mapOf("prompt" to "billing overview")).second)
        assertEquals(listOf("billing_service.py"), board["items"].texts("ref"))
        assertContains(board["note"].asString(), "billing overview")

        val stream = send("POST", "/api/supercanvas/compose", mapOf("prompt" to "billing")).second
        // indexOf returns -1 when the text is missing, which falls outside a range starting at 0,
        // so this asserts both that an item event is present and that it comes before the note
        // event.
        assertTrue(stream.indexOf("event: item") in 0 until stream.indexOf("event: note"), stream)
        assertContains(stream, "event: done")

        assertContains(send("GET", "/api/supercanvas/templates").second, "architecture")
        val id = tree(send("POST", "/api/supercanvas/boards", mapOf("name" to "Arch", "template" to "architecture")).second)["id"].asString()
        // In the architecture template, the board's second item holds the text Services.
        assertEquals("Services", tree(send("GET", "/api/supercanvas/boards/$id").second)["scene"]["items"][1]["text"].asString())
        assertEquals("Renamed", tree(send("PUT", "/api/supercanvas/boards/$id", mapOf("name" to "Renamed")).second)["name"].asString())
        val png = byteArrayOf(1, 2, 3)
        val asset = tree(send("POST", "/api/supercanvas/boards/$id/assets",
            mapOf("mediaType" to "image/png", "data" to Base64.getEncoder().encodeToString(png))).second)
        // The returned url serves back exactly the decoded bytes.
        assertTrue(png.contentEquals(client.get(asset["url"].asString()).readRawBytes()))

        assertEquals(200, send("DELETE", "/api/supercanvas/boards/$id").first)
        assertEquals(404, send("GET", "/api/supercanvas/boards/$id").first)
        // Deleting a board also removes its assets.
        assertEquals(404, send("GET", asset["url"].asString()).first)
    }

    @Test
    fun `a revision keeps the scene's items and adds what the instruction names`() = app {
        // The scene is sent inline rather than loaded from a saved board.
        val scene = mapOf("title" to "Plan", "items" to listOf(mapOf("kind" to "note", "text" to "Start", "x" to 0, "y" to 0)))
        val stream = send("POST", "/api/supercanvas/revise", mapOf("instruction" to "add the notes", "scene" to scene)).second
        // Picks the first data line that carries a board object and reads the revised board from
        // it.
        val board = tree(stream.lines().first { it.startsWith("data:") && "\"board\":{" in it }.removePrefix("data: "))["board"]
        // The existing Start note is kept, and notes.md is added because the instruction names
        // notes.
        assertEquals(listOf("Start", "notes.md"), board["items"].texts("text"))
        assertEquals(404, send("POST", "/api/supercanvas/boards", mapOf("template" to "nope")).first)
    }

    @Test
    fun `a page is changed and the change undone, stale saves and empty undos are refused`() = app {
        // Saving a new page against version 0 creates version 1.
        val saved = tree(send("PUT", "/api/supercanvas/pages/home", mapOf("title" to "Home", "html" to "<h1>Hi</h1>", "version" to 0)).second)
        assertEquals(1, saved["version"].asInt())
        // A second save against version 0 is stale, so it is refused with 409; undoing version 1
        // is refused as well, because it has no earlier state.
        assertEquals(409, send("PUT", "/api/supercanvas/pages/home", mapOf("html" to "x", "version" to 0)).first)
        assertEquals(409, send("POST", "/api/supercanvas/pages/home/undo", mapOf("version" to 1)).first)

        // A find-and-replace change is streamed and raises the page to version 2.
        val stream = send("POST", "/api/supercanvas/pages/home/change", mapOf("instruction" to "greet", "find" to "Hi", "replace" to "Hello")).second
        assertContains(stream, "event: note")
        assertEquals("<h1>Hello</h1>", tree(send("GET", "/api/supercanvas/pages/home").second)["html"].asString())
        // When the find text is missing, the failure is reported as an error event inside the
        // stream, not through the status code.
        assertContains(send("POST", "/api/supercanvas/pages/home/change", mapOf("find" to "absent")).second, "event: error")

        // Only the current version can be undone; naming an older one returns this message.
        assertContains(send("POST", "/api/supercanvas/pages/home/undo", mapOf("version" to 1)).second, "Only the current version (2) can be undone.")
        // Undoing version 2 brings back the html from before the change.
        assertEquals("<h1>Hi</h1>", tree(send("POST", "/api/supercanvas/pages/home/undo", mapOf("version" to 2)).second)["html"].asString())
        assertEquals(200, send("DELETE", "/api/supercanvas/pages/home").first)
        assertEquals(404, send("GET", "/api/supercanvas/pages/home").first)
    }

    @Test
    fun `a canvas chat runs through the AI stand-in, stops, and shows on its live socket`() = app {
        val id = tree(send("POST", "/api/supercanvas/chats", mapOf("title" to "Plan")).second)["id"].asString()
        assertTrue(tree(send("POST", "/api/supercanvas/chats/$id/run", mapOf("text" to "sketch billing")).second)["running"].asBoolean())
        var chat = tree(send("GET", "/api/supercanvas/chats/$id").second)
        // Polls every 100 ms, up to 50 times, until the chat stops running.
        repeat(50) { if (chat["running"].asBoolean()) { delay(100); chat = tree(send("GET", "/api/supercanvas/chats/$id").second) } }
        // messages[1] is the reply, which must echo the text that was sent.
        assertContains(chat["messages"][1]["text"].asString(), "sketch billing")
        assertEquals(false, tree(send("POST", "/api/supercanvas/chats/$id/stop").second)["running"].asBoolean())

        val ws = createClient { install(WebSockets) }
        // The first frame on the live socket carries the whole chat.
        ws.webSocket("/api/supercanvas/chats/$id/live") {
            assertEquals("Plan", tree(String((incoming.receive() as Frame.Binary).readBytes()))["chat"]["title"].asString())
        }
        // An unknown chat id gets a single frame of type gone rather than a refusal.
        ws.webSocket("/api/supercanvas/chats/nope/live") {
            assertEquals("gone", tree(String((incoming.receive() as Frame.Binary).readBytes()))["type"].asString())
        }
        assertEquals(200, send("DELETE", "/api/supercanvas/chats/$id").first)
        // Once a chat is deleted, running it returns 404.
        assertEquals(404, send("POST", "/api/supercanvas/chats/$id/run", mapOf("text" to "again")).first)
    }
}
