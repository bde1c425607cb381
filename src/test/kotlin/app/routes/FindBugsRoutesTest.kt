package app.routes

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The Find Bugs API as `registerRoutes` joins it, on a pytest project, and the CLI through it. */
class FindBugsRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var home: Path
    @TempDir lateinit var folder: Path

    private val f get() = folder.toString()
    private val plan = """{"root":"%s","checks":[{"id":"add","change":"add","level":"UNIT","why":"pure","test":"test_calc.py"}]}"""

    private fun write(name: String, text: String) = Files.writeString(folder.resolve(name), text)

    private fun project() {
        write("calc.py", "def add(a, b):\n    return a - b\n")
        write("test_calc.py", "from calc import add\n\ndef test_add():\n    assert add(2, 2) == 4\n")
    }

    private suspend fun HttpClient.send(path: String, body: Any? = null): JsonNode {
        val answer = if (body == null) get("/api/find-bugs/$path") else post("/api/find-bugs/$path") { setBody(body as? String ?: Json.write(body)) }
        return Json.mapper.readTree(answer.bodyAsText())
    }

    private suspend fun HttpClient.status(path: String, body: Any? = null): Int =
        (if (body == null) get("/api/find-bugs/$path") else post("/api/find-bugs/$path") { setBody(Json.write(body)) }).status.value

    /** The data line of the first event of a `run` stream. */
    private suspend fun HttpClient.run(body: Map<String, Any?>): JsonNode =
        Json.mapper.readTree(post("/api/find-bugs/run") { setBody(Json.write(body + ("root" to f))) }.bodyAsText()
            .lines().first { it.startsWith("data:") }.substringAfter(':'))

    private suspend fun ApplicationTestBuilder.open() {
        installRoutes(appServer(dataDir))
        project()
        client.post("/api/open") { setBody(Json.write(mapOf("path" to f))) }
    }

    @Test
    fun `a hunt through the routes - plan, run, result and log, an issue fixed, undone and dismissed`() = testApplication {
        open()
        client.send("hunts/plan", plan.format(f))
        val run = client.run(mapOf("files" to listOf("test_calc.py"), "check" to "add"))
        assertEquals("FAILED", run["evidence"]["status"].asString())
        val id = run["evidence"]["id"].asString()
        assertEquals("add", client.send("runs/result?root=${URLEncoder.encode(f, Charsets.UTF_8)}&id=${run["run"].asString()}")["evidence"]["check"].asString())
        assertContains(client.send("runs/log?id=$id")["text"].asString(), "assert")
        assertEquals("FAILED", client.send("hunts/current")["hunt"]["lines"][0]["state"].asString())
        val fix = mapOf("summary" to "add adds", "edits" to listOf(mapOf("file" to "calc.py", "find" to "a - b", "replace" to "a + b")))
        val issue = client.send("issues", mapOf("root" to f, "report" to mapOf("title" to "add subtracts", "run" to id, "fix" to fix)))["id"].asString()
        client.send("issues/fix", mapOf("id" to issue))
        assertContains(Files.readString(folder.resolve("calc.py")), "a + b")
        client.send("issues/fix/undo", mapOf("id" to issue))
        assertContains(Files.readString(folder.resolve("calc.py")), "a - b")
        client.send("issues/dismiss", mapOf("id" to issue))
        assertEquals(0, client.send("issues").size())
    }

    @Test
    fun `a web flow runs on a local page and its picture is served from its run folder only`() = testApplication {
        assumeTrue(ToolPaths.find("chromedriver") != null, "chromium-driver is installed by .ci/run")
        open()
        val page = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        page.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<p>Hello</p>".toByteArray()) } }
        page.start()
        try {
            val flow = "url: http://127.0.0.1:${page.address.port}/\n---\n- launchApp\n- assertVisible: Hello\n- takeScreenshot: shot\n"
            val evidence = client.run(mapOf("source" to flow))["evidence"]
            assertEquals("PASSED", evidence["status"].asString())
            val picture = dataDir.toAbsolutePath().resolve("find-bugs").relativize(Path.of(evidence["pictures"][0].asString()))
            assertEquals(200, client.status("picture?path=$picture"))
            assertEquals(404, client.status("picture?path=runs/../../secret.png"))
        } finally {
            page.stop(0)
        }
    }

    @Test
    fun `facts, requirements and skills are kept for the open folder, and another root is refused`() = testApplication {
        open()
        val facts = client.send("knowledge", mapOf("root" to f, "facts" to listOf(mapOf("key" to "start", "kind" to "APP", "fact" to "pytest"))))
        assertEquals("start", facts[0]["fact"]["key"].asString())
        assertEquals(true, client.send("knowledge/forget", mapOf("root" to f, "key" to "start"))["forgotten"].asBoolean())
        val requirement = client.send("requirements", mapOf("root" to f, "text" to "add adds", "title" to "Sums"))["id"].asString()
        assertEquals("add adds", client.send("requirements?root=${URLEncoder.encode(f, Charsets.UTF_8)}")[0]["text"].asString())
        assertEquals(true, client.send("requirements/remove", mapOf("id" to requirement))["removed"].asBoolean())
        write("SKILL.md", "---\nname: sums\ndescription: Checks sums\n---\n")
        assertEquals("sums", client.send("skills/check", mapOf("path" to "SKILL.md"))["name"].asString())
        write("BAD.md", "no front matter")
        assertEquals(400, client.status("skills/check", mapOf("path" to "BAD.md")))
        assertEquals(409, client.status("hunts/plan", mapOf("root" to home.toString(), "checks" to emptyList<Any>())))
        assertEquals(404, client.status("runs/result?id=nope"))
    }

    private fun cli(app: String, vararg args: String, stdin: String = ""): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        val code = try {
            BugHuntCommands(mapOf("WTFCODE_HOME" to home.toString(), "WTFCODE_APP" to app), ByteArrayInputStream(stdin.toByteArray())).runCli(args.toList())
        } finally {
            System.setOut(old)
        }
        return code to out.toString()
    }

    @Test
    fun `the find-bugs CLI answers from the running server's stores, runners included`() {
        project()
        val server = AppServer(dataDir, 0, LicenseGate(dataDir))
        val engine = embeddedServer(Netty, host = "127.0.0.1", port = 0) { routesOf(server) }.start()
        try {
            val app = "http://127.0.0.1:${runBlocking { engine.engine.resolvedConnectors().first().port }}"
            runBlocking { server.workspaceManager.openFolder(folder, false) }
            assertEquals(0, cli(app, "plan", f, "-", stdin = plan.format(f)).first)
            assertEquals(1, cli(app, "test", f, "test_calc.py", "--check", "add").first)
            assertEquals(0, cli(app, "learn", f, "-", stdin = """[{"key":"start","kind":"APP","fact":"pytest"}]""").first)
            assertContains(cli(app, "knowledge", f).second, "\"start\"")
            // The server's store holds the hunt; the CLI's own data folder stays empty.
            assertEquals("FAILED", runBlocking { HuntStore(dataDir.toAbsolutePath().resolve("find-bugs")).load(folder) }!!.lines[0].state)
            assertEquals(false, Files.exists(home.resolve("find-bugs")))
            val proposed = Json.mapper.readTree(cli(app, "start", f, "-", stdin = """{"name":"web","command":"sleep 60"}""").second)[0]
            assertEquals("PROPOSED", proposed["state"].asString())
            java.net.http.HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI("$app/api/find-bugs/runners/answer"))
                    .POST(HttpRequest.BodyPublishers.ofString("""{"id":"${proposed["id"].asString()}","accept":true}""")).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            assertContains(cli(app, "runners", f).second, "RUNNING")
            assertContains(cli(app, "stop", f, "web").second, "STOPPED")
        } finally {
            engine.stop(0, 0)
        }
    }
}
