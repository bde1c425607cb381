/*
 * Tests the agent dashboard's JSON cards end to end: each test builds a server over a temporary
 * data folder and writes two JSONL transcripts into a project subfolder of a second temporary
 * folder. It registers that folder through the replay settings route, then reads cards under
 * /api/dashboard/agents/. Helpers build the transcript lines and turn each JSON answer into plain
 * lists, so every assertion compares a whole list and the order of its fields matters.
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
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The agent dashboard's cards over two Claude Code transcripts: one from yesterday, one from 100 days ago. */
class AgentDashboardCardsTest {
    /**
     * dataDir holds the server's own storage, and agents is the folder scanned for transcripts.
     */
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var agents: Path

    /**
     * Truncating to whole days anchors both sessions to the start of a UTC day.
     */
    private val day = Instant.now().truncatedTo(ChronoUnit.DAYS)
    private val recent = day.minus(1, ChronoUnit.DAYS)
    private val old = day.minus(100, ChronoUnit.DAYS)

    /**
     * The 36000-second offset puts every event at 10:00 on its day, so its date still matches the
     * first ten characters of `recent` or `old`, the day strings the activity card is checked
     * against.
     */
    private fun user(at: Instant, text: String) = """{"type":"user","cwd":"/w/shop","timestamp":"${at.plusSeconds(36000)}","message":{"content":"$text"}}"""
    /**
     * An assistant line carrying one tool_use block, with output tokens a tenth of input: m1 (100,
     * counted once) + m2 (50) + m3 (10) gives the 160 input and 10 + 5 + 1 = 16 output tokens
     * expected below.
     */
    private fun tool(at: Instant, msg: String, id: String, name: String, input: String, tokens: Int) =
        """{"type":"assistant","timestamp":"${at.plusSeconds(36000)}","message":{"id":"$msg","model":"claude-sonnet-4","usage":{"input_tokens":$tokens,"output_tokens":${tokens / 10}},"content":[{"type":"tool_use","id":"$id","name":"$name","input":$input}]}}"""

    /**
     * Both sessions go into the same `-w-shop` folder, and the file name is the session id.
     */
    private fun write(id: String, vararg lines: String) =
        Files.writeString(agents.resolve("-w-shop").also(Files::createDirectories).resolve("$id.jsonl"), lines.joinToString("") { it + "\n" })

    private fun cards(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        installRoutes(appServer(dataDir))
        // Message m1 spans two lines, each repeating its usage: its tokens count once.
        write("a", user(recent, "Fix the cart total"), tool(recent, "m1", "t1", "Write", """{"file_path":"/w/shop/src/cart.py","content":"x"}""", 100),
            tool(recent, "m1", "t2", "Bash", """{"command":"pytest"}""", 100),
            """{"type":"user","timestamp":"${recent.plusSeconds(36000)}","message":{"content":[{"type":"tool_result","tool_use_id":"t2","content":"1 failed","is_error":true}]}}""",
            user(recent, "no, use sum()"), tool(recent, "m2", "t3", "Edit", """{"file_path":"src/cart.py","old_string":"x","new_string":"y"}""", 50))
        write("b", user(old, "Why is the readme stale?"), tool(old, "m3", "t4", "Read", """{"file_path":"/w/shop/docs/readme.md"}""", 10))
        // Points the dashboard at the transcript folder before any card is read.
        client.post("/api/replay/settings") { setBody(Json.write(mapOf("folders" to listOf(agents.toString())))) }
        block()
    }

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get("/api/dashboard/agents/$path").bodyAsText())

    private fun JsonNode.items(): List<JsonNode> = (0 until size()).map { get(it) }

    private fun JsonNode.ints(vararg fields: String) = fields.map { get(it).asInt() }

    @Test
    fun `cards count sessions, prompts, tools, tokens, files and days`() = cards {
        // Sessions a and b make 2; the prompts are two in a and one in b, since the tool_result
        // line is not counted as one; there are 4 tool uses, and the one failure is t2 with
        // is_error.
        assertEquals(listOf(2, 3, 4, 1, 2, 160, 16), get("overview").ints("sessions", "prompts", "toolCalls", "failures", "files", "inputTokens", "outputTokens"))
        assertEquals(mapOf("Bash" to listOf(1, 1), "Edit" to listOf(1, 0), "Read" to listOf(1, 0), "Write" to listOf(1, 0)),
            get("tools").items().associate { it["name"].asString() to it.ints("count", "failures") })
        // The absolute /w/shop/src/cart.py and the relative src/cart.py count as one file under
        // the cwd /w/shop, so it has 2 calls and 2 edits (Write and Edit), while the Read of the
        // readme is no edit.
        assertEquals(listOf("src/cart.py" to listOf(2, 2), "docs/readme.md" to listOf(1, 0)), get("files").items().map { it["path"].asString() to it.ints("calls", "edits") })
        // Per day: one session each, with one prompt 100 days ago and two yesterday.
        assertEquals(listOf(listOf("$old".take(10), "1", "1"), listOf("$recent".take(10), "1", "2")),
            get("activity").items().map { listOf(it["day"].asString(), it["sessions"].asString(), it["prompts"].asString()) })
        // The prompt sent after a failed tool result is expected as the only correction, and the
        // question-mark prompt as the only question.
        assertEquals(listOf("no, use sum()"), get("corrections").items().map { it["text"].asString() })
        assertEquals(listOf("Why is the readme stale?"), get("questions").items().map { it["text"].asString() })
    }

    @Test
    fun `range, agent and package filters narrow the sessions, and range compares two spans`() = cards {
        // Thirty days keeps only session a: 1 session, 2 prompts and 3 tool calls.
        assertEquals(listOf(1, 2, 3), get("overview?range=30d").ints("sessions", "prompts", "toolCalls"))
        // Every transcript comes from the first agent's folder, so the second agent matches no
        // session.
        assertEquals(listOf(2, 0), listOf("claude", "codex").map { get("overview?agent=$it")["sessions"].asInt() })
        // Only session b touches docs, and it touches one file.
        assertEquals(listOf(1, 1), get("overview?package=docs").ints("sessions", "files"))
        assertEquals(listOf("docs/readme.md"), get("files?package=docs/").items().map { it["path"].asString() })
        // The range card answers both spans at once: base is the last 30 days (1 session) and head
        // is all time (2).
        val range = get("range?base=30d&head=all")
        assertEquals(listOf(1, 2), listOf("base", "head").map { range[it]["sessions"].asInt() })
    }
}
