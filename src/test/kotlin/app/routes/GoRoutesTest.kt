/*
 * Opens a temp folder holding a go.mod and one or two Go files through /api/open, then checks what
 * each Go route derives from real go runs. The routes covered are escape and inlining notes, a
 * race report, timeouts of long runs, struct layout, error-chain checks and build-constraint
 * selection. open must come first, because it installs the routes. get parses the reply as JSON,
 * while post returns the raw response. The timeout test instead starts a real Netty server and
 * opens the folder on the workspace manager directly.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The Go routes on a small module opened through /api/open; go runs for real. */
class GoRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    /**
     * go.mod is written after the given files, so a go.mod passed in is overwritten.
     */
    private suspend fun ApplicationTestBuilder.open(vararg files: Pair<String, String>) {
        installRoutes(appServer(dataDir))
        (files.toList() + ("go.mod" to "module example.com/m\n\ngo 1.19\n")).forEach { (path, text) -> Files.writeString(folder.resolve(path), text) }
        post("/api/open", mapOf("path" to folder.toString()))
    }

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any) = client.post(path) { setBody(Json.write(body)) }

    private fun JsonNode.texts(field: String) = toList().map { it[field].asString() }

    private fun JsonNode.ints(field: String) = toList().map { it[field].asInt() }

    @Test
    fun `escape analysis of a package`() = testApplication {
        open("calc.go" to "package m\n\nfunc New(x int) *int {\n\tp := x\n\treturn &p\n}\n\nfunc First(xs []int) int { return xs[0] }\n" +
            "\nfunc add(a, b int) int { return a + b }\n\nfunc Sum(a int) int { return add(a, 1) }\n")
        // The code gives one moved-to-heap note for p in New and one bounds check for xs[0] in
        // First.
        val escape = get("/api/go/escape?file=calc.go")
        assertTrue("moved to heap: p" in escape["annotations"].texts("message"))
        // "can inline" for each function and "inlining call to add" in Sum.
        assertEquals(listOf(1, 5, 1), listOf("escapes", "inlines", "bces").map { escape[it].asInt() })
    }

    @Test
    fun `race report from go test -race on a racy test`() = testApplication {
        open("race_test.go" to "package m\n\nimport \"testing\"\n\nfunc TestRace(t *testing.T) {\n\tn := 0\n\tdone := make(chan bool)\n" +
            "\tgo func() { n++; done <- true }()\n\tn++\n\t<-done\n}\n")
        val report = Json.mapper.readTree(post("/api/go/race/run", mapOf("pkg" to ".")).bodyAsText())["reports"].single()
        // Which of the two increments the detector sees first varies from run to run.
        assertTrue(Regex("Data race: \\w+ at race_test.go:[89] vs previous \\w+ at race_test.go:[89]").matches(report["summary"].asString()))
        // The last group's frames include the testing package's runner, marked as a system frame.
        assertTrue(report["groups"].last()["frames"].toList().any { it["system"].asBoolean() && it["function"].asString() == "testing.tRunner" })
    }

    @Test
    fun `a race run and a go generate that never end are stopped after 120 s, keeping what they printed`() {
        // Each would end after 150 s on its own. A real server: the two runs outlast a test application's minute.
        mapOf(
            "go.mod" to "module example.com/m\n\ngo 1.19\n",
            "hang_test.go" to "package m\n\nimport (\n\t\"fmt\"\n\t\"testing\"\n\t\"time\"\n)\n\n" +
                "func TestHang(t *testing.T) {\n\tfmt.Println(\"waiting\")\n\ttime.Sleep(150 * time.Second)\n}\n",
            "gen.go" to "package m\n\n//go:generate sh -c \"echo started; sleep 150\"\n",
        ).forEach { (path, text) -> Files.writeString(folder.resolve(path), text) }
        // Port 0 lets the system pick a free port, which is read back from the resolved connector.
        val server = appServer(dataDir)
        val engine = embeddedServer(Netty, host = "127.0.0.1", port = 0) { routesOf(server) }.start()
        try {
            val app = "http://127.0.0.1:${runBlocking { engine.engine.resolvedConnectors().first().port }}"
            runBlocking { server.workspaceManager.openFolder(folder, false) }
            val http = HttpClient.newHttpClient()
            // Both requests are sent at once and awaited afterwards, so the two 120 s limits run
            // side by side rather than one after the other.
            val (race, generate) = listOf("/api/go/race/run" to mapOf("pkg" to "."), "/api/go/generate" to mapOf("file" to "gen.go"))
                .map { (path, body) -> http.sendAsync(HttpRequest.newBuilder(URI(app + path)).POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build(), HttpResponse.BodyHandlers.ofString()) }
                .map { Json.mapper.readTree(it.get().body()) }
            // A timed-out run reports exit code -1, and its output keeps what was printed before
            // the stop.
            assertEquals(listOf(-1, -1), listOf(race, generate).map { it["exitCode"].asInt() })
            assertTrue("waiting" in race["output"].asString() && "Timed out after 120s." in race["output"].asString())
            assertTrue("started" in generate["output"].asString() && "Timed out after 120s." in generate["output"].asString())
        } finally {
            // Stops at once with no grace period, and also runs when an assertion fails.
            engine.stop(0, 0)
        }
    }

    @Test
    fun `struct layout, padding and the best field order`() = testApplication {
        open("layout.go" to "package m\n\ntype Padded struct {\n\ta bool\n\tb int64\n\tc, d bool\n\ts []string\n}\n")
        // With 8-byte words the fields sit as follows: a at 0, then 7 bytes of padding, b at 8, c
        // and d at 16 and 17, then 6 bytes of padding, and s (24 bytes) at 24, ending at 48.
        // Ordered by size (s, b, then the three bools) they need 24 + 8 + 3 = 35 bytes, rounded up
        // to 40, so 8 bytes are wasted.
        val padded = get("/api/go/struct-layout?file=layout.go").single()
        assertEquals(listOf(48, 40, 8), listOf("sizeBytes", "optimalSizeBytes", "wastedBytes").map { padded[it].asInt() })
        assertEquals(listOf(0, 7, 0, 0, 6), padded["fields"].ints("paddingBefore"))
        assertEquals(listOf("s", "b", "a", "c", "d"), padded["suggestedOrder"].toList().map { it.asString() })
    }

    @Test
    fun `error chains and the sites that break them`() = testApplication {
        open("errs.go" to "package m\n\nimport (\n\t\"errors\"\n\t\"fmt\"\n)\n\nvar ErrGone = errors.New(\"gone\")\n\ntype BadErr struct{}\n\n" +
            "func (e *BadErr) Error() string { return \"bad\" }\n\nfunc Load() error {\n\terr := fmt.Errorf(\"load: %w\", ErrGone)\n" +
            "\tif errors.Is(err, ErrGone) || err == ErrGone {\n\t\treturn fmt.Errorf(\"load: %v\", err)\n\t}\n\treturn nil\n}\n")
        val chains = get("/api/go/errors?file=errs.go")
        assertEquals(listOf("ErrGone", "BadErr"), listOf("sentinels", "customTypes").map { chains[it].single()["name"].asString() })
        assertEquals(listOf("is", "compare"), chains["checks"].texts("kind"))
        assertEquals(listOf(16, 17), chains["warnings"].ints("line"))
    }

    @Test
    fun `build options decide which files constraints keep - an invalid request is a 400`() = testApplication {
        // a_windows.go is kept by its file-name suffix under goos windows. it.go needs the
        // integration tag and a non-windows target.
        open("a_windows.go" to "package m\n", "it.go" to "//go:build integration && !windows\n\npackage m\n")
        post("/api/go/config", mapOf("goos" to "windows", "goarch" to "amd64"))
        assertEquals(listOf(true, false), listOf("a_windows.go", "it.go").map { get("/api/go/config?file=$it")["selection"]["included"].asBoolean() })
        // The test expects it.go to be included after this, so a request that names only tags does
        // not keep goos windows from the previous request.
        post("/api/go/config", mapOf("tags" to listOf("integration")))
        assertTrue(get("/api/go/config?file=it.go")["selection"]["included"].asBoolean())
        // struct-layout without its file parameter is refused with a 400 and a message naming that
        // parameter.
        val bad = client.get("/api/go/struct-layout")
        assertEquals(400 to "Query parameter `file` is required.", bad.status.value to Json.mapper.readTree(bad.bodyAsText())["message"].asString())
    }
}
