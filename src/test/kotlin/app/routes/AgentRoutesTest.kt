/*
 * Drives an agent session through the HTTP routes of a server built over a temporary data folder,
 * with a second temporary folder opened as the workspace. In the first test, each send runs in an
 * async block whose SSE answer stays open while the test polls the session for a permission event
 * and then decides on it or steers it. After that the test stops the session and reverts its
 * change. The second test checks the refusals for unknown or idle targets.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class AgentRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    /**
     * The body is null when the answer is not JSON, so callers that only check the status still
     * work.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any): Pair<Int, JsonNode?> =
        client.post(path) { setBody(Json.write(body)) }.let { it.status.value to runCatching { Json.mapper.readTree(it.bodyAsText()) }.getOrNull() }

    private suspend fun ApplicationTestBuilder.get(path: String): Pair<Int, JsonNode> =
        client.get(path).let { it.status.value to Json.mapper.readTree(it.bodyAsText()) }

    /** The session's last turn once it has [turns] turns and an event of [type] is in the last. */
    private suspend fun ApplicationTestBuilder.waitFor(session: String, type: String, turns: Int = 1): JsonNode {
        // Polls up to 100 times, 100 ms apart, which is about 10 seconds before failing.
        repeat(100) {
            val turn = get("/api/agent/session?id=$session").second["turns"].takeIf { it.size() >= turns }?.lastOrNull()
            if (turn != null && turn["events"].any { it["type"].asString() == type }) return turn
            delay(100)
        }
        error("no $type event came")
    }

    @Test
    fun `a session writes a file once allowed, is steered, stopped, and its change reverted`() = testApplication { coroutineScope {
        installRoutes(appServer(dataDir))
        assertEquals(200, post("/api/open", mapOf("path" to folder.toString())).first)
        val session = post("/api/agent/launch", mapOf("title" to "notes"))
        assertEquals(200, session.first)
        val id = session.second!!["id"].asString()

        val sent = async { client.post("/api/agent/send") { setBody(Json.write(mapOf("sessionId" to id, "text" to "write notes.txt: hello"))) }.bodyAsText() }
        // The file must not exist yet, because the write waits on the decision.
        val asked = waitFor(id, "permission")["events"].first { it["type"].asString() == "permission" }
        assertFalse(Files.exists(folder.resolve("notes.txt")))
        assertEquals(200, post("/api/agent/decide", mapOf("sessionId" to id, "id" to asked["id"].asString(), "allow" to true)).first)
        // The send's stream ends only after the allowed write has run.
        val stream = sent.await()
        assertTrue("event: tool_result" in stream && "event: result" in stream, stream)
        assertEquals("hello\n", Files.readString(folder.resolve("notes.txt")))
        // Following the turn again from an event id gives only the events after it.
        val turn = get("/api/agent/session?id=$id").second["turns"].last()["id"].asString()
        // after=2 replays only events with ids above 2, which leaves out the assistant event.
        val resumed = client.get("/api/agent/events?turn=$turn&after=2").bodyAsText()
        assertFalse("event: assistant" in resumed)
        assertTrue("id: 3" in resumed, resumed)

        // A note steers the running turn, which waits on its next permission.
        val second = async { client.post("/api/agent/send") { setBody(Json.write(mapOf("sessionId" to id, "text" to "write other.txt: x"))) }.bodyAsText() }
        // turns = 2 keeps the first turn's permission event from ending the wait.
        waitFor(id, "permission", turns = 2)
        assertEquals(200, post("/api/agent/steer", mapOf("sessionId" to id, "text" to "leave it")).first)
        // The steered turn's stream is expected to carry the note's text.
        assertTrue("stand-in agent CLI got: leave it" in second.await())

        // The session still reports running here, before it is stopped.
        assertEquals(true, get("/api/agent/sessions").second[0]["running"].asBoolean())
        assertEquals(200, post("/api/agent/stop", mapOf("sessionId" to id)).first)
        val reverted = post("/api/agent/revert", mapOf("sessionId" to id)).second!!
        // Only notes.txt is reverted, because other.txt was never allowed and never written.
        assertEquals("[\"notes.txt\"]", reverted["reverted"].toString())
        assertFalse(Files.exists(folder.resolve("notes.txt")))
    } }

    @Test
    fun `unknown turns, gone approvals and idle steering are refused`() = testApplication {
        installRoutes(appServer(dataDir))
        assertEquals(200, post("/api/open", mapOf("path" to folder.toString())).first)
        assertEquals(404, client.get("/api/agent/events?turn=nope").status.value)
        val id = post("/api/agent/launch", emptyMap<String, String>()).second!!["id"].asString()
        // With no running turn, steering and deciding both conflict (409); reverting a path the
        // session never changed and stopping an unknown session are both 404.
        assertEquals(409, post("/api/agent/steer", mapOf("sessionId" to id, "text" to "x")).first)
        assertEquals(409, post("/api/agent/decide", mapOf("sessionId" to id, "id" to "old", "allow" to true)).first)
        assertEquals(404, post("/api/agent/revert", mapOf("sessionId" to id, "path" to "a.txt")).first)
        assertEquals(404, post("/api/agent/stop", mapOf("sessionId" to "nope")).first)
        Unit
    }
}
