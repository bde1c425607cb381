/*
 * Drives the tracer, profile and trace-run routes of an in-process Ktor test server against real
 * python3 processes. Each test first calls open(), which installs the routes over a fresh data
 * directory and opens the temp folder as the project. Requests then go through the post and get
 * helpers, which parse every answer as JSON. Where the server works asynchronously, await polls a
 * route until a condition holds. The first test follows one process from listing through attach,
 * recording, event and stream reads, session counts and detach; the others cover unknown ids, how
 * sessions end, a profile, and trace runs.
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
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The tracer, its recordings, profiles and trace runs, through the routes, on Python programs started here. */
class TracerRoutesTest {
    /**
     * JUnit gives each test its own fresh directory, used as the server's data directory and kept
     * apart from the project folder.
     */
    @TempDir
    lateinit var dataDir: Path

    /**
     * The project folder that open() opens; script() writes spin.py here, and the profile test
     * runs python3 in it.
     */
    @TempDir
    lateinit var folder: Path

    /** A Python program that says it is ready, then keeps its main thread in spin() for [seconds]. */
    private fun script(seconds: Int): Path = Files.writeString(
        folder.resolve("spin.py"),
        "import time\n\nprint(\"ready\", flush=True)\n\ndef spin():\n    end = time.time() + $seconds\n    while time.time() < end:\n        sum(range(2000))\n        time.sleep(0.001)\n\nspin()\n",
    )

    /**
     * Routes must be installed before any request; the /api/open answer is not checked here.
     */
    private suspend fun ApplicationTestBuilder.open() {
        installRoutes(appServer(dataDir))
        client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }
    }

    /**
     * Parses the answer whatever its status, so error bodies come back as nodes too.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any): JsonNode =
        Json.mapper.readTree(client.post(path) { setBody(Json.write(body)) }.bodyAsText())

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    /** Polls [path] until [done] holds (at most ten seconds). */
    private suspend fun ApplicationTestBuilder.await(path: String, done: (JsonNode) -> Boolean): JsonNode {
        // A hundred tries with 100 ms delays give the ten seconds; a recording that reaches three
        // events after 1.2 s returns on about the thirteenth try.
        repeat(100) {
            val node = get(path)
            if (done(node)) return node
            delay(100)
        }
        // Fetches once more so the failure message shows the last state seen.
        error("$path never got there: ${get(path)}")
    }

    @Test
    fun `attach to a Python process, record its samples, read the events, bytes and stream, and detach`() = testApplication {
        open()
        // Sixty seconds outlives the whole test; the finally block kills the process.
        val process = ProcessBuilder("python3", script(60).toString()).start()
        try {
            // Once it prints, the program is Python (python3 may be a launcher that execs it).
            assertEquals("ready", process.inputStream.bufferedReader().readLine())
            // Finds this process by pid; first() throws if the listing lacks it.
            val listed = get("/api/tracer/processes")["processes"].first { it["pid"].asLong() == process.pid() }
            assertEquals("python", listed["kind"].asString())
            // The attach body pairs the pid with the startedAt the listing reported for it.
            val session = post("/api/tracer/attach", mapOf("pid" to process.pid(), "startedAt" to listed["startedAt"].asLong()))
            val sessionId = session["id"].asString()
            assertEquals("running", session["state"].asString())

            // The session is the recording's only producer, so the events read below must carry
            // its id as their connection.
            val recording = post("/api/tracer/recordings", mapOf("name" to "spin", "producers" to listOf(sessionId)))
            val id = recording["id"].asString()
            assertEquals("recording", recording["state"].asString())
            await("/api/tracer/recordings/$id") { it["events"].asInt() >= 3 }
            val stopped = post("/api/tracer/recordings/$id/stop", emptyMap<String, Any>())
            assertEquals("stopped", stopped["state"].asString())

            val events = client.get("/api/tracer/recordings/$id/events?from=0").bodyAsText()
            assertContains(events, "\"connection\":\"$sessionId\"")
            val frames = mutableListOf<String>()
            // The recording is already stopped, and the for loop over incoming ends only when the
            // server closes the socket; only binary frames are kept, as text.
            createClient { install(WebSockets) }.webSocket("/api/tracer/recordings/$id/stream") {
                for (frame in incoming) if (frame is Frame.Binary) frames += String(frame.readBytes())
            }
            // The collected frames become the failure message.
            assertTrue(frames.any { it.contains("\"type\":\"status\"") && it.contains("\"stopped\"") }, frames.toString())
            assertTrue(frames.any { it.contains("\"type\":\"samples\"") })

            assertTrue(get("/api/tracer/sessions/$sessionId?scope=all")["samples"].asInt() >= 3)
            assertEquals("detached", post("/api/tracer/detach", mapOf("id" to sessionId))["state"].asString())
            // Detaching again changes nothing.
            assertEquals("detached", post("/api/tracer/detach", mapOf("id" to sessionId))["state"].asString())
        } finally {
            // Kills the script even when an assertion above fails.
            process.destroyForcibly()
        }
    }

    @Test
    fun `unknown sessions and recordings are 404, and a session keeps ended or becomes detached`() = testApplication {
        open()
        assertEquals(404, client.get("/api/tracer/sessions/nope").status.value)
        assertEquals(404, client.get("/api/tracer/recordings/nope").status.value)
        assertEquals(404, client.get("/api/tracer/recordings/nope/events").status.value)
        // Stopping an unknown recording answers 409, not 404.
        assertEquals(409, client.post("/api/tracer/recordings/nope/stop").status.value)

        // This process exits after one second; the attach sends no startedAt.
        val process = ProcessBuilder("python3", "-c", "import time; time.sleep(1)").start()
        val attached = post("/api/tracer/attach", mapOf("pid" to process.pid()))["id"].asString()
        await("/api/tracer/sessions/$attached") { it["state"].asString() == "ended" }
        // Detaching a session that has already ended leaves its state as ended.
        assertEquals("ended", post("/api/tracer/detach", mapOf("id" to attached))["state"].asString())

        // A launched session waits for its process until detached.
        val launched = post("/api/tracer/launch", mapOf("adapter" to "python-sampler"))
        // Launched with only an adapter name, so there is no process yet to trace.
        assertEquals("waiting", launched["state"].asString())
        assertEquals("detached", post("/api/tracer/detach", mapOf("id" to launched["id"].asString()))["state"].asString())
    }

    @Test
    fun `a Python profile names the script's function, live and when it has ended`() = testApplication {
        open()
        // Three seconds is short enough for the profile to end within await's ten seconds.
        val script = script(3)
        val profile = post("/api/profile/command", mapOf("name" to "python3", "args" to listOf(script.toString()), "cwd" to folder.toString()))
        assertEquals("python-sampler", profile["sampler"].asString())
        var live = ""
        // Only the first frame is read; the cast fails if it is not binary.
        createClient { install(WebSockets) }.webSocket("/api/profile/live") {
            live = String((incoming.receive() as Frame.Binary).readBytes())
        }
        assertContains(live, "\"type\":\"profile\"")
        val ended = await("/api/profile/profiles/${profile["id"].asString()}") { it["state"].asString() == "ended" }
        val spin = ended["functions"].first { it["name"].asString() == "spin" }
        // Both paths go through toRealPath, so a symlinked temp directory on either side does not
        // break the comparison.
        assertEquals(script.toRealPath().toString(), Path.of(spin["file"].asString()).toRealPath().toString())
        // self above zero means samples landed in spin itself.
        assertTrue(spin["self"].asInt() > 0)
    }

    @Test
    fun `a trace run answers each line's values, the output and result, or the error`() = testApplication {
        open()
        // The script sums input 1, 2, 3 into 6, prints it and sets result.
        val run = post("/api/trace/run", mapOf("script" to "total = 0\nfor x in input:\n    total += x\nprint(total)\nresult = total", "input" to listOf(1, 2, 3)))
        assertEquals(6, run["result"].asInt())
        assertEquals("6\n", run["output"].asString())
        assertTrue(run["steps"].any { it["line"].asInt() == 3 && it["values"]["total"]?.asString() == "3" })
        // The division by zero is the script's second line, and the error names it.
        assertContains(post("/api/trace/run", mapOf("script" to "x = 1\n1 / 0"))["errors"][0].asString(), "ZeroDivisionError: division by zero (line 2)")
        // A body without a script gets this error instead of a run.
        assertEquals("Send the trace to run.", post("/api/trace/run", mapOf("input" to 1))["errors"][0].asString())
    }
}
