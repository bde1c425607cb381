/*
 * Reviews the main..feature range of a Git repository holding a small pytest project, through the
 * /api/bugreview HTTP and WebSocket routes of a Ktor test application. openRepo commits calc.py
 * and its tests on main, then commits a change on feature that makes subtract add. A test run over
 * the range therefore has exactly one failing test. The first test follows the review from canvas
 * and QA plan to an asynchronous test run, its evidence and trace viewer, and head watching. The
 * others cover the requirements workflow and refused requests.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Bug review of a base..head range in a Git repository holding a pytest project. */
class BugReviewRoutesTest {
    /**
     * The range as a query string for the GET and WebSocket routes. POST bodies repeat it as base
     * and head fields.
     */
    private val range = "base=main&head=feature"

    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    private fun git(vararg args: String) {
        // The identity flags let commits run without global git configuration, and inheritIO sends
        // git's output to the test log.
        val p = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t", *args)).directory(folder.toFile()).inheritIO().start()
        // Waits at most 30 seconds, and the exit code is not checked.
        p.waitFor(30, TimeUnit.SECONDS)
    }

    /** main holds calc.py and its test; the branch "feature" breaks subtract. */
    private suspend fun ApplicationTestBuilder.openRepo() {
        installRoutes(appServer(dataDir))
        Files.writeString(folder.resolve("calc.py"), "def add(a, b):\n    return a + b\n\ndef subtract(a, b):\n    return a - b\n")
        Files.writeString(folder.resolve("test_calc.py"), "from calc import add, subtract\n\ndef test_add():\n    assert add(1, 2) == 3\n\ndef test_subtract():\n    assert subtract(3, 1) == 2\n")
        Files.writeString(folder.resolve("pytest.ini"), "[pytest]\n")
        git("init", "-q", "-b", "main"); git("add", "."); git("commit", "-qm", "calc")
        // feature branches from main and stays checked out for the later empty commit.
        git("checkout", "-qb", "feature")
        Files.writeString(folder.resolve("calc.py"), "def add(a, b):\n    return a + b\n\ndef subtract(a, b):\n    return a + b\n")
        git("commit", "-qam", "subtract")
        assertEquals(200, client.postJson("/api/open", mapOf("path" to folder.toString())).status.value)
    }

    @Test
    fun `review a range - canvas, QA plan, test run, live socket, evidence, trace file, head watch`() = testApplication {
        openRepo()
        val canvas = client.get("/api/bugreview/canvas?$range").json()
        assertEquals("calc.py", canvas["files"][0]["path"].asString())
        // Each commit entry has a leading token and a space, and only the message after them is
        // compared.
        assertEquals("subtract", canvas["commits"][0].asString().substringAfter(' '))
        assertEquals("test_calc.py", client.get("/api/bugreview/qa/plan?$range").json()["tests"][0].asString())
        // Starting a test run returns at once with state running.
        assertEquals("running", client.postJson("/api/bugreview/test", mapOf("base" to "main", "head" to "feature")).json()["state"].asString())
        createClient { install(WebSockets) }.webSocket("/api/bugreview/test/live?$range") {
            // The first live frame is a binary JSON progress event.
            val first = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
            assertEquals("progress", first["type"].asString())
        }
        var run: JsonNode = client.get("/api/bugreview/test?$range").json()
        // Polls every 100 ms, up to 300 times, until the run leaves the running state.
        repeat(300) { if (run["state"].asString() == "running") { delay(100); run = client.get("/api/bugreview/test?$range").json() } }
        assertEquals("failed", run["state"].asString())
        assertTrue(run["failures"][0].asString().contains("test_subtract"))
        val evidence = client.get("/api/bugreview/run/evidence?$range").json()
        assertTrue(evidence["diagnostics"][0]["summary"].asString().contains("test_subtract"))
        // The run's report is offered as evidence, with its size.
        val offered = evidence["offeredFiles"].single { it["name"].asString() == "junit.xml" }
        // The report is stored under the data directory by range, and the offered size must match
        // the file on disk.
        assertEquals(Files.size(dataDir.resolve("find-bugs/review/main..feature/junit.xml")), offered["bytes"].asLong())
        val junit = evidence["junitXml"].asString()
        // A byte-range request gets 206 and only the first five bytes.
        val ranged = client.get(junit) { header("Range", "bytes=0-4") }
        assertEquals(206, ranged.status.value)
        assertEquals("<?xml", ranged.bodyAsText())
        // The trace opens once a viewer is installed.
        val id = junit.substringAfter("id=")
        // Without the viewer's index.html the route answers 404. Once the file exists it redirects
        // with 302, and the viewer's files are served.
        assertEquals(404, client.get("/api/bugreview/trace/viewer?trace=$id").status.value)
        Files.createDirectories(dataDir.resolve("find-bugs/trace-viewer")).resolve("index.html").let { Files.writeString(it, "viewer") }
        assertEquals(302, createClient { followRedirects = false }.get("/api/bugreview/trace/viewer?trace=$id").status.value)
        assertEquals("viewer", client.get("/api/bugreview/trace/viewer/index.html").bodyAsText())
        assertEquals(false, client.get("/api/bugreview/head?$range").json()["moved"].asBoolean())
        assertEquals(false, client.get("/api/bugreview/evidence/push?$range").json()["able"].asBoolean())
        createClient { install(WebSockets) }.webSocket("/api/bugreview/head/watch?$range") {
            // The pause lets the watch be in place before the commit moves feature's head.
            delay(1500)
            // An empty commit on the checked-out feature branch moves its head and must produce a
            // refMoved event.
            git("commit", "-q", "--allow-empty", "-m", "again")
            assertEquals("refMoved", Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())["type"].asString())
        }
    }

    @Test
    fun `requirements - open, add a source, reformat through the model, save, confirm only when open`() = testApplication {
        openRepo()
        // Confirming before the requirements are opened is a conflict, so it answers 409.
        assertEquals(409, client.post("/api/bugreview/requirements/confirm?$range").status.value)
        assertEquals("open", client.post("/api/bugreview/requirements/open?$range").json()["state"].asString())
        val source = client.postJson("/api/bugreview/requirements/source", mapOf("base" to "main", "head" to "feature", "name" to "spec", "text" to "subtract takes b from a")).json()
        val sourceId = source["sources"][0]["id"].asString()
        // Reformat takes free text with no range, and only a non-empty result is checked.
        assertTrue(client.postJson("/api/bugreview/requirements/reformat", mapOf("text" to "subtract takes b from a")).json()["requirements"].size() > 0)
        client.postJson("/api/bugreview/requirements/save", mapOf("base" to "main", "head" to "feature", "requirements" to listOf("subtract(3, 1) is 2")))
        // Removing an unknown source id answers 404.
        assertEquals(404, client.post("/api/bugreview/requirements/source/remove?$range&id=nope").status.value)
        client.post("/api/bugreview/requirements/source/remove?$range&id=$sourceId")
        val confirmed = client.post("/api/bugreview/requirements/confirm?$range").json()
        assertEquals("confirmed", confirmed["state"].asString())
        // The removed source is gone from the confirmed state.
        assertEquals(0, confirmed["sources"].size())
    }

    @Test
    fun `trace ids outside the store, a bad revision and a missing device are refused`() = testApplication {
        openRepo()
        // A trace id that climbs out of the store with .. answers 404.
        assertEquals(404, client.get("/api/bugreview/trace/file?id=" + "../../etc/passwd".encodeURLParameter()).status.value)
        // An unknown head revision is a bad request.
        assertEquals(400, client.get("/api/bugreview/canvas?base=main&head=nope").status.value)
        // The iOS screen socket reports DEVICE_UNSUPPORTED in its first frame for this device.
        createClient { install(WebSockets) }.webSocket("/api/bugreview/ios/screen?device=x") {
            val event = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
            assertEquals("DEVICE_UNSUPPORTED", event["code"].asString())
        }
    }
}
