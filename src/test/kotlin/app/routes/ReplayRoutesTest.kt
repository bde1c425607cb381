/*
 * Checks the replay routes on agent session transcripts, written as JSON lines into a temp folder
 * that setUp registers as the agents folder. A transcript becomes a recording only once it is
 * imported. After that the routes page its steps, rebuild a file as of a given step, score and
 * review it, star it, link an agent session to it, follow new lines as server-sent events, and
 * delete it singly, by filter or by clearing. Each transcript line is one step, numbered from 1,
 * and the step numbers expected below follow from that.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Replay: Claude Code transcripts imported as recordings, listed, opened, followed, starred and deleted. */
class ReplayRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var agents: Path

    /**
     * Six lines: the prompt, a Write creating cart.py, its result, an Edit of that file, a failed
     * tool result for the edit, and a closing text.
     */
    private val cart = listOf(
        """{"type":"user","sessionId":"s-cart","cwd":"/home/ada/shop","gitBranch":"main","timestamp":"2026-01-01T10:00:00Z","message":{"role":"user","content":"Fix the cart total"}}""",
        """{"type":"assistant","message":{"model":"claude-sonnet-4","content":[{"type":"tool_use","id":"t1","name":"Write","input":{"file_path":"/home/ada/shop/cart.py","content":"def total(items):\n    return 0\n"}}]}}""",
        """{"type":"user","message":{"content":[{"type":"tool_result","tool_use_id":"t1","content":"File created"}]}}""",
        """{"type":"assistant","message":{"content":[{"type":"tool_use","id":"t2","name":"Edit","input":{"file_path":"/home/ada/shop/cart.py","old_string":"return 0","new_string":"return sum(items)"}}]}}""",
        """{"type":"user","message":{"content":[{"type":"tool_result","tool_use_id":"t2","content":"pytest failed","is_error":true}]}}""",
        """{"type":"assistant","message":{"content":[{"type":"text","text":"The total now sums the items."}]}}""",
    )

    /**
     * Writes each line followed by a newline into <id>.jsonl under one project folder inside
     * agents, creating that folder if needed.
     */
    private fun transcript(id: String, lines: List<String>): Path =
        agents.resolve("-home-ada-shop").also(Files::createDirectories).resolve("$id.jsonl").also { Files.writeString(it, lines.joinToString("") { l -> l + "\n" }) }

    /**
     * GETs when body is null and otherwise POSTs body as JSON; either way the reply is parsed as
     * JSON.
     */
    private suspend fun HttpClient.json(path: String, body: Any? = null): JsonNode =
        Json.mapper.readTree((if (body == null) get(path) else post(path) { setBody(Json.write(body)) }).bodyAsText())

    private suspend fun HttpClient.setUp() {
        transcript("s-cart", cart)
        transcript("s-docs", listOf("""{"type":"user","message":{"content":"Write the README"}}"""))
        // Registering the agents folder finds both transcripts.
        assertEquals(2, json("/api/replay/settings", mapOf("folders" to listOf(agents.toString())))["sessions"].asInt())
    }

    @Test
    fun `a transcript is imported, listed, opened, scored, reviewed, starred, connected and deleted`() = testApplication {
        installRoutes(appServer(dataDir))
        client.setUp()
        // Both sessions are listed, but neither is imported yet.
        assertEquals(listOf(false, false), client.json("/api/replay/terminal-history").toList().map { it["imported"].asBoolean() })
        val imported = client.json("/api/replay/import", mapOf("id" to "s-cart"))
        // The title is the first user message, and each of the six lines is a step.
        assertEquals("Fix the cart total", imported["title"].asString())
        assertEquals(6, imported["steps"].asInt())
        assertEquals("s-cart", client.json("/api/replay/recordings")["recordings"][0]["id"].asString())
        assertEquals("main", client.json("/api/replay/recording?id=s-cart")["branch"].asString())

        val page = client.json("/api/replay/steps?id=s-cart&after=2&limit=2")
        // after is exclusive and limit caps the page: after 2 with limit 2 gives 3 and 4, and next
        // is the last seq returned.
        assertEquals(listOf(3L, 4L), page["steps"].toList().map { it["seq"].asLong() })
        assertEquals(4, page["next"].asInt())
        // Without seq, the file is rebuilt through every step, that is the Write at 2 and the Edit
        // at 4.
        assertEquals("def total(items):\n    return sum(items)\n", client.json("/api/replay/file?id=s-cart&path=cart.py")["text"].asString())
        // At seq 3 only the Write at 2 has been applied, so the edit is not yet in the file.
        assertEquals("def total(items):\n    return 0\n", client.json("/api/replay/file?id=s-cart&path=cart.py&seq=3")["text"].asString())

        assertEquals(50, client.json("/api/replay/score?id=s-cart")["score"].asInt())
        val review = client.json("/api/replay/review/decide", mapOf("id" to "s-cart", "path" to "/home/ada/shop/cart.py", "decision" to "accept"))
        assertEquals("accept", review["files"][0]["decision"].asString())
        // The one failure is the tool result at step 5 that was marked as an error.
        assertEquals(1, review["failures"].size())
        assertContains(review["judgement"].asString(), "stand-in")
        assertTrue(client.json("/api/replay/star", mapOf("id" to "s-cart", "starred" to true))["starred"].asBoolean())

        // Connecting takes all six steps of the recording.
        assertEquals(6, client.json("/api/agent/connect", mapOf("recordingId" to "s-cart"))["steps"].asInt())
        assertEquals(404, client.get("/api/agent/move/preview?sessionId=s-cart").status.value)
        // An unknown session id answers 409 when moving.
        assertEquals(409, client.post("/api/agent/move") { setBody(Json.write(mapOf("sessionId" to "nope"))) }.status.value)

        client.json("/api/replay/delete", mapOf("ids" to listOf("s-cart")))
        assertEquals(404, client.get("/api/replay/recording?id=s-cart").status.value)
    }

    @Test
    fun `a followed recording streams new steps after its cursor and ends when stopped`() = testApplication {
        installRoutes(appServer(dataDir))
        client.setUp()
        client.json("/api/replay/import", mapOf("id" to "s-cart"))
        val events = coroutineScope {
            // The follow request runs concurrently, and its body is complete only once the stream
            // ends.
            val stream = async { client.get("/api/replay/follow?id=s-cart&after=4").bodyAsText() }
            // Appends a seventh line to the transcript while the follow is open.
            Files.writeString(agents.resolve("-home-ada-shop/s-cart.jsonl"), """{"type":"user","message":{"content":"Now add tax"}}""" + "\n", StandardOpenOption.APPEND)
            // Reading the steps brings the copy up to date before the stop.
            assertEquals(7, client.json("/api/replay/steps?id=s-cart")["steps"].size())
            client.json("/api/replay/stop", mapOf("id" to "s-cart", "stopped" to true))
            // Awaiting after the stop yields the full event text, which ends with the end event.
            stream.await()
        }
        // Steps up to the cursor are not sent again.
        assertFalse("id: 4\n" in events)
        assertContains(events, "id: 7\nevent: step")
        assertContains(events, "Now add tax")
        assertContains(events, "event: end\ndata: {\"reason\":\"stopped\"}")
    }

    @Test
    fun `unknown recordings answer 404 and delete-matching keeps what its filter leaves out`() = testApplication {
        installRoutes(appServer(dataDir))
        client.setUp()
        // An id shaped like a relative path is unknown too.
        for (path in listOf("/api/replay/recording?id=nope", "/api/replay/steps?id=nope", "/api/replay/follow?id=nope", "/api/replay/recording?id=../x")) {
            assertEquals(404, client.get(path).status.value, path)
        }
        assertEquals(404, client.post("/api/replay/import") { setBody("""{"id":"nope"}""") }.status.value)

        client.json("/api/replay/import", mapOf("id" to "s-cart"))
        client.json("/api/replay/import", mapOf("id" to "s-docs"))
        // No recording matches the agent codex, so nothing is deleted.
        assertEquals(0, client.json("/api/replay/delete-matching", mapOf("agent" to "codex"))["deleted"].asInt())
        // All the words must match, and no recording contains both cart and readme.
        assertEquals(0, client.json("/api/replay/delete-matching", mapOf("words" to "cart readme"))["deleted"].asInt())
        // Words match regardless of case, and both appear in the cart recording.
        assertEquals(1, client.json("/api/replay/delete-matching", mapOf("words" to "CART total"))["deleted"].asInt())
        client.json("/api/replay/import", mapOf("id" to "s-cart"))
        client.json("/api/replay/star", mapOf("id" to "s-docs", "starred" to true))
        // With all false, clear deletes one recording; s-docs was just starred, so s-cart is the
        // one expected to go.
        assertEquals(1, client.json("/api/replay/clear", mapOf("all" to false))["deleted"].asInt())
        // Blank values filter nothing.
        assertEquals(1, client.json("/api/replay/delete-matching", mapOf("agent" to " ", "words" to ""))["deleted"].asInt())
        assertEquals(0, client.json("/api/replay/recordings")["recordings"].size())
    }
}
