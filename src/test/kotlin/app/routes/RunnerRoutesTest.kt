/*
 * Tests the runner routes on a folder holding app.py, a Python server that reads PORT and logs
 * each request, and a Go module whose main prints the same kind of serving line. openProject
 * writes both and opens the folder. awaitOutput and awaitState poll a run up to 100 times, 100 ms
 * apart, and fail the test with error() on timeout. The tests cover suggestions and drafts, a
 * saved configuration's start, output, WebSocket streams, stats, origin ranking, restart and stop.
 * They also cover 503 answers for devices and containers, byte-limited output pages, and exit
 * states.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The runner through `/api/runner`, on a folder with a small Python web app and a Go program. */
class RunnerRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    private suspend fun ApplicationTestBuilder.openProject() {
        folder.resolve("app.py").writeText(
            """
            import os
            from http.server import BaseHTTPRequestHandler, HTTPServer

            class Hello(BaseHTTPRequestHandler):
                def do_GET(self):
                    print(f"answered {self.path}", flush=True)
                    self.send_response(200)
                    self.end_headers()
                    self.wfile.write(b"hello")

            if __name__ == "__main__":
                port = int(os.environ["PORT"])
                server = HTTPServer(("127.0.0.1", port), Hello)
                print(f"serving on http://127.0.0.1:{port}/", flush=True)
                server.serve_forever()
            """.trimIndent(),
        )
        folder.resolve("go.mod").writeText("module example.com/hello\n\ngo 1.19\n")
        folder.resolve("main.go").writeText(
            "package main\n\nimport \"fmt\"\n\nfunc main() {\n\tfmt.Println(fmt.Sprintf(\"serving on http://127.0.0.1:%d/\", 8080))\n}\n",
        )
        client.postJson("/api/open", mapOf("path" to folder.toString()))
    }

    /** Polls the run's output from byte 0 until it holds [text]; the whole text read. */
    private suspend fun HttpClient.awaitOutput(id: String, text: String, times: Int = 1): String {
        repeat(100) {
            // Reads the whole output from byte 0 each time and joins every event's text.
            val out = get("/api/runner/runs/$id/output?after=0").json()["events"].toList().joinToString("") { it["text"].asString() }
            // windowed counts overlapping matches: "once\nonce\n" holds "once" twice. Output
            // shorter than text yields no windows, so the count is 0.
            if (out.windowed(text.length).count { it == text } >= times) return out
            delay(100)
        }
        error("No \"$text\" in the output of $id")
    }

    /**
     * Polls the run until its state equals state, returning the run's JSON.
     */
    private suspend fun HttpClient.awaitState(id: String, state: String): JsonNode {
        repeat(100) {
            val run = get("/api/runner/runs/$id").json()
            if (run["state"].asString() == state) return run
            delay(100)
        }
        error("Run $id never reached $state")
    }

    @Test
    fun `a saved configuration starts, is read by cursor and stream, restarts and stops, and origin ranks with its hints`() = testApplication {
        installRoutes(appServer(dataDir))
        openProject()
        // A second client with the WebSockets plugin, for the stream and live stats routes.
        val sockets = createClient { install(WebSockets) }
        // Each suggestion is reduced to its launch args: "app.py" for the Python file and "run ."
        // for the Go module.
        val suggested = client.get("/api/runner/suggestions").json().toList().map { it["definition"]["launch"]["args"].toList().joinToString(" ") { a -> a.asString() } }
        assertEquals(listOf("app.py", "run ."), suggested)
        val draft = client.postJson("/api/runner/draft", mapOf("asked" to "start the go program")).json()
        // A plain-language request drafts a configuration named "go run .".
        assertEquals("go run .", draft["definition"]["name"].asString())

        val port = ServerSocket(0).use { it.localPort }
        // `-u` makes Python's output unbuffered, and PORT gives app.py the free port.
        val web = mapOf("name" to "web", "env" to mapOf("PORT" to "$port"), "launch" to mapOf("executable" to "python3", "args" to listOf("-u", "app.py")))
        val id = client.postJson("/api/runner/configurations", web).json()["id"].asString()
        assertEquals(listOf("web"), client.get("/api/runner/configurations").json().toList().map { it["definition"]["name"].asString() })
        val run = client.post("/api/runner/configurations/$id/start").json()[0]
        val runId = run["id"].asString()
        assertEquals("running", run["state"].asString())
        client.awaitOutput(runId, "serving on")
        // One request to the app makes it print "answered /hello".
        URI("http://127.0.0.1:$port/hello").toURL().readText()
        client.awaitOutput(runId, "answered /hello")
        sockets.webSocket("/api/runner/runs/$runId/stream") {
            // The first stream frame is binary JSON, an output delta whose first event is the
            // serving line.
            val frame = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
            assertEquals("output", frame["type"].asString())
            assertContains(frame["delta"]["events"][0]["text"].asString(), "serving on http://127.0.0.1:$port/")
        }
        val stats = client.get("/api/runner/runs/$runId/stats").json()
        // The first process in stats is the run's own pid.
        assertEquals(run["pid"].asLong(), stats["processes"][0]["pid"].asLong())
        sockets.webSocket("/api/runner/runs/$runId/stats/live") {
            assertEquals("stats", Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())["type"].asString())
        }

        // The run's command names app.py, so its line ranks above the Go program's equal literal.
        val origin = client.postJson("/api/origin", mapOf("line" to "serving on http://127.0.0.1:$port/", "runId" to runId)).json()
        // The first two origins are app.py and then main.go.
        assertEquals(listOf("app.py", "main.go"), origin.take(2).toList().map { it["file"].asString() })
        assertTrue(origin[0]["score"].asInt() > origin[1]["score"].asInt())

        val restarted = client.post("/api/runner/runs/$runId/restart").json()
        assertEquals(listOf(runId, "running"), listOf(restarted["id"].asString(), restarted["state"].asString()))
        // Restart keeps the run id but launches a new process with a new pid.
        assertNotEquals(run["pid"].asLong(), restarted["pid"].asLong())
        // Output from before the restart is kept, so "serving on" appears twice.
        client.awaitOutput(runId, "serving on", times = 2)
        assertEquals("stopped", client.post("/api/runner/runs/$runId/stop").json()["state"].asString())
        // After stop, stats report the run as ended.
        assertTrue(client.get("/api/runner/runs/$runId/stats").json()["ended"].asBoolean())
    }

    @Test
    fun `devices and Docker containers answer unavailable from their stand-ins`() = testApplication {
        installRoutes(appServer(dataDir))
        openProject()
        val devices = client.get("/api/runner/devices")
        // The devices route answers 503 with a "not available" message, and so does the containers
        // route.
        assertEquals(503, devices.status.value)
        assertContains(devices.bodyAsText(), "not available")
        assertEquals(503, client.get("/api/runner/docker/containers").status.value)
    }

    @Test
    fun `the output cursor pages by bytes, ends pages on whole lines and characters`() = testApplication {
        installRoutes(appServer(dataDir))
        openProject()
        // printf turns the `\n` escapes into newlines, giving 10 bytes: "ab\n" at 0..2, "cd" at
        // 3..4, é at 5..6, "\n" at 7, "fg" at 8..9.
        val printf = mapOf("key" to "panel:printf", "definition" to mapOf("name" to "printf", "launch" to mapOf("executable" to "printf", "args" to listOf("ab\\ncdé\\nfg"))))
        // An unsaved run takes a key and a definition instead of a saved configuration id.
        val runId = client.postJson("/api/runner/unsaved", printf).json()["id"].asString()
        client.awaitState(runId, "exited")
        fun page(after: Long, bytes: Int) = "/api/runner/runs/$runId/output?after=$after&bytes=$bytes"
        // A page cut by the limit ends after its last newline…
        val first = client.get(page(0, 6)).json()
        // Six bytes reach byte 5, but the page ends after the newline at byte 2, so next is 3.
        assertEquals(listOf("ab\n") to 3L, first["events"].toList().map { it["text"].asString() } to first["next"].asLong())
        // …or, with none in reach, before a character it would split (é is 2 bytes at 5..6).
        val second = client.get(page(3, 3)).json()
        assertEquals(listOf("cd") to 5L, second["events"].toList().map { it["text"].asString() } to second["next"].asLong())
        val rest = client.get(page(5, 100)).json()
        // From byte 5, the rest comes back as two events, "é\n" and "fg", ending at byte 10.
        assertEquals(listOf("é\n", "fg") to 10L, rest["events"].toList().map { it["text"].asString() } to rest["next"].asLong())
        // A cursor at the end yields no events.
        assertEquals(0, client.get(page(10, 100)).json()["events"].size())
        // The same definition under the key "printf" rather than "panel:printf" answers 400.
        assertEquals(400, client.postJson("/api/runner/unsaved", printf + ("key" to "printf")).status.value)
    }

    @Test
    fun `a run ends exited, failed or launch_failed, and a restart runs it again under its id`() = testApplication {
        installRoutes(appServer(dataDir))
        openProject()
        // shell mode passes one command line instead of an executable and args.
        fun shell(name: String, line: String) = mapOf("name" to name, "launch" to mapOf("mode" to "shell", "command" to line))
        val ids = listOf(shell("ok", "echo once"), shell("bad", "exit 3"), mapOf("name" to "none", "launch" to mapOf("executable" to "no-such-program")))
            .map { client.postJson("/api/runner/configurations", it).json()["id"].asString() }
        val runs = client.postJson("/api/runner/start", mapOf("ids" to ids)).json().toList().map { it["id"].asString() }
        // `echo` exits 0 and ends exited, `exit 3` ends failed, and a missing executable ends
        // launch_failed.
        assertEquals(listOf("exited", "failed", "launch_failed"), runs.zip(listOf("exited", "failed", "launch_failed")).map { (id, state) -> client.awaitState(id, state)["state"].asString() })
        // The restarted run writes on after its first output.
        assertEquals(runs[0], client.post("/api/runner/runs/${runs[0]}/restart").json()["id"].asString())
        client.awaitState(runs[0], "exited")
        // Both runs' output is kept under one id: "once\nonce\n".
        assertEquals("once\nonce\n", client.awaitOutput(runs[0], "once", times = 2))
        // Restarting an unknown run answers 404.
        assertEquals(404, client.post("/api/runner/runs/nope/restart").status.value)
    }
}
