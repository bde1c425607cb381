/*
 * Runs real programs through the debug routes: a Python script under debugpy and a Go program
 * under delve. The tests cover breakpoints, pauses, frames, variables, evaluation and stepping.
 * Each test sets breakpoints by file and line, then starts the configuration named by the file's
 * path. The program runs on its own, so awaitPaused polls the paused list and ended polls the
 * history for the run's entry. A pause is then addressed by its pauseId for steps, and a frame by
 * its id for variables, evaluation and watch suggestions.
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
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class DebugRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    // Line 6 and 8 hold no code; the module's code runs lines 7, 9 and 10.
    private val program = """
        def total(items):
            s = 0
            for i in items:
                s += i
            return s

        values = [1, 2, 3]

        result = total(values)
        print("result", result)
    """.trimIndent() + "\n"

    /**
     * A null body sends a GET, and any other body a POST of that body as JSON. Returns the status
     * with the body parsed, or null when the body is not JSON.
     */
    private suspend fun ApplicationTestBuilder.call(path: String, body: Any? = null): Pair<Int, JsonNode?> =
        (if (body == null) client.get(path) else client.post(path) { setBody(Json.write(body)) })
            .let { it.status.value to runCatching { Json.mapper.readTree(it.bodyAsText()) }.getOrNull() }

    private suspend fun ApplicationTestBuilder.openFolder() {
        // prog.py goes into every opened folder, the Go test's included.
        Files.writeString(folder.resolve("prog.py"), program)
        assertEquals(200, call("/api/open", mapOf("path" to folder.toString())).first)
    }

    /**
     * Up to 200 polls, 100 ms apart (about 20 seconds), returning the first pause once the list is
     * not empty.
     */
    private suspend fun ApplicationTestBuilder.awaitPaused(): JsonNode {
        repeat(200) {
            val paused = call("/api/debug/paused").second!!
            if (paused.size() > 0) return paused[0]
            delay(100)
        }
        error("the program never paused")
    }

    /** Run [runId]'s history entry, once it has ended. */
    private suspend fun ApplicationTestBuilder.ended(runId: String): JsonNode {
        // Up to 100 polls, 100 ms apart; the history entry is matched by id and returned as soon
        // as it appears.
        repeat(100) {
            call("/api/debug/history").second!!.firstOrNull { it["id"].asString() == runId }?.let { return it }
            delay(100)
        }
        error("run $runId never ended")
    }

    @Test
    fun `a Python program stops at a breakpoint, shows its stack and variables, evaluates, steps and runs to its end`() = testApplication {
        installRoutes(appServer(dataDir))
        openFolder()
        call("/api/debug/breakpoints", mapOf("file" to "prog.py", "lines" to listOf(9)))
        val (started, session) = call("/api/debug/configurations/prog.py/start", mapOf<String, Any>())
        assertEquals(200, started)
        assertEquals("python", session!!["runtime"].asString())
        val runId = session["runId"].asString()

        val paused = awaitPaused()
        val top = paused["frames"][0]
        assertEquals(9, top["line"].asInt())
        assertEquals("<module>", top["function"].asString())
        // This frame id is the key for the variables, evaluate and watch-suggestion routes below.
        val frameId = top["id"].asString()
        val locals = call("/api/debug/frames/$frameId/variables").second!!["scopes"][0]["variables"]
        assertEquals("[1, 2, 3]", locals.first { it["name"].asString() == "values" }["value"].asString())
        // Evaluates in that frame, where sum(values) is 1 + 2 + 3 = 6.
        assertEquals("6", call("/api/debug/frames/$frameId/evaluate", mapOf("expression" to "sum(values)")).second!!["result"].asString())
        val watches = call("/api/debug/frames/$frameId/watch-suggestions", mapOf("file" to top["file"].asString(), "line" to 9)).second!!
        assertTrue(watches["suggestions"].any { it.asString() == "values" })

        val pauseId = paused["pauseId"].asString()
        // The step answers paused at once. The new pause is then awaited before its frame is read,
        // and the same pauseId is used for the later steps.
        assertEquals("paused", call("/api/debug/paused/$pauseId/step", mapOf("action" to "into")).second!!["state"].asString())
        assertEquals("total", awaitPaused()["frames"][0]["function"].asString())
        call("/api/debug/paused/$pauseId/step", mapOf("action" to "over"))
        assertEquals(3, awaitPaused()["frames"][0]["line"].asInt())

        call("/api/debug/paused/$pauseId/step", mapOf("action" to "continue"))
        val ended = ended(runId)
        assertEquals(0, ended["exitCode"].asInt())
        // print joins "result" and 6 with a space.
        assertTrue("result 6" in ended["output"].asString())
    }

    @Test
    fun `a breakpoint on a line without code moves where the adapter puts it, and the live socket tells of the pause`() = testApplication {
        installRoutes(appServer(dataDir))
        openFolder()
        call("/api/debug/breakpoints", mapOf("file" to "prog.py", "lines" to listOf(8)))
        // Start is posted from inside the socket block, so the run's events arrive on this socket.
        createClient { install(WebSockets) }.webSocket("/api/debug/live") {
            call("/api/debug/configurations/prog.py/start", mapOf<String, Any>())
            var pausedLine = 0
            // Skips every event until a paused event with at least one pause arrives.
            while (pausedLine == 0) {
                val event = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
                if (event["type"].asString() == "paused" && event["paused"].size() > 0) pausedLine = event["paused"][0]["frames"][0]["line"].asInt()
            }
            // debugpy moves it to the code line before: line 7.
            assertEquals(7, pausedLine)
        }
        val breakpoint = call("/api/debug/breakpoints").second!![0]
        // The breakpoint keeps the requested line and adds the adapter's actualLine.
        assertEquals(8, breakpoint["line"].asInt())
        assertEquals(7, breakpoint["actualLine"].asInt())
    }

    @Test
    fun `a Go program under delve stops at its breakpoint and its goroutine shows live`() = testApplication {
        installRoutes(appServer(dataDir))
        // go.mod makes the folder a module, so main.go can be built under delve.
        Files.writeString(folder.resolve("go.mod"), "module example.com/prog\n\ngo 1.19\n")
        // It prints more than a pipe holds before its breakpoint.
        Files.writeString(folder.resolve("main.go"), "package main\n\nimport \"fmt\"\n\nfunc main() {\n\tfmt.Printf(\"%0200000d\\n\", 0); total := 0\n\tfor _, v := range []int{1, 2, 3} {\n\t\ttotal += v\n\t}\n\tfmt.Println(total)\n}\n")
        openFolder()
        call("/api/debug/breakpoints", mapOf("file" to "main.go", "lines" to listOf(8)))
        val runId = call("/api/debug/configurations/main.go/start", mapOf<String, Any>()).second!!["runId"].asString()
        val paused = awaitPaused()
        assertEquals(8, paused["frames"][0]["line"].asInt())
        // The Go routes read the debugger's pauses as goroutines.
        val live = call("/api/go/goroutines/live").second!!
        assertEquals("main.main", live["clusters"][0]["sampleFrames"][0]["function"].asString())
        // The folder holds only the three source files afterwards, so the debug build leaves
        // nothing in the project.
        assertEquals(listOf("go.mod", "main.go", "prog.py"), Files.list(folder).map { it.fileName.toString() }.sorted().toList())
        // What it printed is the run's output.
        call("/api/debug/breakpoints", mapOf("file" to "main.go", "lines" to emptyList<Int>()))
        // The breakpoints of main.go were cleared first, so continue does not stop again on the
        // later passes of the loop.
        call("/api/debug/paused/${paused["pauseId"].asString()}/step", mapOf("action" to "continue"))
        // The sum 1 + 2 + 3 = 6 is printed on its own line, after the 200000-digit line.
        assertTrue("6" in ended(runId)["output"].asString().lines())
    }

    @Test
    fun `an unknown session, frame or pause answers 404`() = testApplication {
        installRoutes(appServer(dataDir))
        // In a fresh server, d99 and d99.1 name no session, frame or pause, so each route answers
        // 404.
        assertEquals(404, call("/api/debug/sessions/d99/resume", mapOf<String, Any>()).first)
        assertEquals(404, call("/api/debug/frames/d99.1/variables").first)
        assertEquals(404, call("/api/debug/paused/d99.1/step", mapOf("action" to "over")).first)
    }
}
