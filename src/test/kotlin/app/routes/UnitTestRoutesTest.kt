/*
 * Checks the unit-test routes on a temp project that holds a pytest file and a Go package, each
 * with one passing and one failing test. Tests list the discovered tests per profile and start
 * runs. Run results are followed either on the watch websocket or by polling history through
 * awaitEnd, and then logs, reruns and changes are read. call returns the status with the parsed
 * body, or null for a body that is not JSON. Every unit-test request carries root, the encoded
 * real path of the opened folder.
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
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class UnitTestRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    /**
     * URL-encoded because it travels as a query parameter; toRealPath resolves any symlinks in the
     * temp path.
     */
    private val root get() = URLEncoder.encode(folder.toRealPath().toString(), Charsets.UTF_8)

    /**
     * A body is sent only when given; an unparseable answer yields null, so status checks work on
     * any response.
     */
    private suspend fun ApplicationTestBuilder.call(post: Boolean, path: String, body: Any? = null): Pair<Int, JsonNode?> {
        val response = if (post) client.post(path) { body?.let { setBody(Json.write(it)) } } else client.get(path)
        return response.status.value to runCatching { Json.mapper.readTree(response.bodyAsText()) }.getOrNull()
    }

    /** A pytest file with one passing and one failing test, and a Go package likewise. */
    private suspend fun ApplicationTestBuilder.openProject() {
        Files.writeString(folder.resolve("calc.py"), "def add(a, b):\n    return a + b\n")
        // The failing assert carries a message that the run test looks for in the failed case.
        Files.writeString(
            folder.resolve("test_calc.py"),
            "from calc import add\n\ndef test_add():\n    assert add(1, 2) == 3\n\ndef test_wrong():\n    assert add(1, 2) == 4, 'one and two make four'\n",
        )
        // A go.mod makes the folder a module that `go test` can run.
        Files.writeString(folder.resolve("go.mod"), "module calc\n\ngo 1.19\n")
        Files.writeString(folder.resolve("calc.go"), "package calc\n\nfunc Add(a, b int) int { return a + b }\n")
        // TestWrong fails because Add(1, 2) is 3, giving "got 3, want 4".
        Files.writeString(
            folder.resolve("calc_test.go"),
            "package calc\n\nimport \"testing\"\n\nfunc TestAdd(t *testing.T) {}\n\nfunc TestWrong(t *testing.T) {\n\tt.Errorf(\"got %d, want 4\", Add(1, 2))\n}\n",
        )
        // The project must open with 200 before the unit-test routes are used.
        assertEquals(200, call(true, "/api/open", mapOf("path" to folder.toString())).first)
    }

    @Test
    fun `the project's tests are listed, and runs report the failing one on the watch socket`() = testApplication {
        installRoutes(appServer(dataDir))
        openProject()
        val profiles = call(false, "/api/unit-tests/profiles?root=$root").second!!
        // Maps each profile id to its test names in listed order; map equality ignores entry
        // order, but each list's order counts.
        val tests = profiles.associate { it["profile"]["id"].asString() to it["tests"].names() }
        assertEquals<Any>(mapOf("pytest" to listOf("test_add", "test_wrong"), "go" to listOf("TestAdd", "TestWrong")), tests)

        val ended = ArrayList<JsonNode>()
        // The socket is open before either run starts, and the runs go one after another, so ended
        // holds pytest first, then go, as the message checks below expect.
        createClient { install(WebSockets) }.webSocket("/api/unit-tests/watch?root=$root") {
            for (profile in listOf("pytest", "go")) {
                val started = call(true, "/api/unit-tests/run?root=$root", mapOf("id" to profile)).second!!
                assertEquals("RUNNING", started["status"].asString())
                while (true) {
                    val event = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
                    assertEquals("attempt", event["type"].asString())
                    val attempt = event["attempt"]
                    // Events for other runs and RUNNING updates are skipped; ids are compared as
                    // JSON nodes.
                    if (attempt["id"] == started["id"] && attempt["status"].asString() != "RUNNING") { ended.add(attempt); break }
                }
            }
        }
        for (run in ended) {
            assertEquals("FAILED", run["status"].asString())
            // One pass and one fail in each run make the run FAILED.
            assertEquals(1 to 1, run["passed"].asInt() to run["failed"].asInt())
        }
        val messages = ended.map { run -> run["cases"].first { it["status"].asString() == "FAILED" }["message"].asString() }
        assertTrue("one and two make four" in messages[0], messages[0])
        assertTrue("got 3, want 4" in messages[1], messages[1])
        // ended[0] is the pytest run, so its log carries pytest's summary.
        val log = call(false, "/api/unit-tests/log?root=$root&id=${ended[0]["id"].asString()}").second!!["text"].asString()
        assertTrue("1 failed, 1 passed" in log, log)
    }

    @Test
    fun `an unknown test or run is 404, another root 409, and a rerun runs only the failed case`() = testApplication {
        installRoutes(appServer(dataDir))
        openProject()
        // A case that is not in the suite answers 404.
        assertEquals(404, call(true, "/api/unit-tests/run?root=$root&suite=test_calc.py&case=test_nope", mapOf("id" to "pytest")).first)
        assertEquals(404, call(false, "/api/unit-tests/log?root=$root&id=nope").first)
        // A root other than the opened project answers 409.
        assertEquals(409, call(false, "/api/unit-tests/profiles?root=/elsewhere").first)

        val first = call(true, "/api/unit-tests/run?root=$root", mapOf("id" to "pytest")).second!!["id"].asString()
        // Waits for the first run to end, reruns its failed cases, then waits for the rerun to
        // end.
        val rerun = awaitEnd(call(true, "/api/unit-tests/rerun-failed?root=$root&id=${awaitEnd(first)["id"].asString()}").second!!["id"].asString())
        assertEquals<Any>(listOf("test_wrong"), rerun["cases"].names())
        val changes = call(false, "/api/unit-tests/changed?root=$root&id=pytest").second!!
        assertEquals<Any>(listOf("test_add"), changes["changes"].names())
    }

    // Jackson 3's JsonNode.map maps the node itself, not its elements.
    private fun JsonNode.names() = (0 until size()).map { get(it)["name"].asString() }

    private suspend fun ApplicationTestBuilder.awaitEnd(id: String): JsonNode {
        // Three hundred tries with 100 ms delays give about thirty seconds; first() throws if the
        // run is not yet in history.
        repeat(300) {
            val run = call(false, "/api/unit-tests/history?root=$root").second!!.first { it["id"].asString() == id }
            if (run["status"].asString() != "RUNNING") return run
            kotlinx.coroutines.delay(100)
        }
        error("run $id never ended")
    }
}
