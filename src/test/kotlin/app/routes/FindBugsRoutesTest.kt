/*
 * Exercises the Find Bugs API through the route set, and its command line client against a running
 * server. Most tests open a small pytest project whose add subtracts, so its test fails. A hunt
 * plan is stored, a run streams server-sent events whose first data line carries the evidence, and
 * an issue carries a find-and-replace fix on calc.py that can be applied, undone and dismissed.
 * Other tests cover a browser flow on a local page, which is skipped without chromedriver, stored
 * facts, requirements and skills, and the CLI. The CLI test captures System.out and talks to a
 * Netty server over real HTTP.
 */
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
    /**
     * Three temp folders: server data, the CLI's home, and the project under test.
     */
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var home: Path
    @TempDir lateinit var folder: Path

    private val f get() = folder.toString()
    /**
     * A template whose %s is filled with the folder path. Its one UNIT check, add, points at
     * test_calc.py.
     */
    private val plan = """{"root":"%s","checks":[{"id":"add","change":"add","level":"UNIT","why":"-","test":"test_calc.py"}]}"""

    private fun write(name: String, text: String) = Files.writeString(folder.resolve(name), text)

    private fun calc() = Files.readString(folder.resolve("calc.py"))

    private fun project() {
        // add returns a - b, so add(2, 2) gives 0 and the assertion fails.
        write("calc.py", "def add(a, b): return a - b\n")
        write("test_calc.py", "from calc import add\n\ndef test_add():\n    assert add(2, 2) == 4\n")
    }

    private suspend fun HttpClient.call(path: String, body: Any?) =
        if (body == null) get("/api/find-bugs/$path") else post("/api/find-bugs/$path") { setBody(body as? String ?: Json.write(body)) }

    private suspend fun HttpClient.send(path: String, body: Any? = null): JsonNode = Json.mapper.readTree(call(path, body).bodyAsText())

    private suspend fun HttpClient.status(path: String, body: Any? = null): Int = call(path, body).status.value

    /**
     * Adds the opened folder as root, then takes the first "data:" line of the stream and parses
     * the JSON after its first colon.
     */
    private suspend fun HttpClient.run(body: Map<String, Any?>): JsonNode =
        Json.mapper.readTree(post("/api/find-bugs/run") { setBody(Json.write(body + ("root" to f))) }.bodyAsText()
            .lines().first { it.startsWith("data:") }.substringAfter(':'))

    private suspend fun ApplicationTestBuilder.open() {
        installRoutes(appServer(dataDir))
        project()
        client.post("/api/open") { setBody(Json.write(mapOf("path" to f))) }
    }

    @Test
    fun `plan, run, result, log - an issue fixed, undone, dismissed`() = testApplication {
        open()
        // The plan is stored first so that the run can name the check add.
        client.send("hunts/plan", plan.format(f))
        val run = client.run(mapOf("files" to listOf("test_calc.py"), "check" to "add"))
        // FAILED, because add subtracts.
        assertEquals("FAILED", run["evidence"]["status"].asString())
        val id = run["evidence"]["id"].asString()
        // The root is a file-system path, so it is URL-encoded for the query.
        assertEquals("add", client.send("runs/result?root=${URLEncoder.encode(f, Charsets.UTF_8)}&id=${run["run"].asString()}")["evidence"]["check"].asString())
        assertContains(client.send("runs/log?id=$id")["text"].asString(), "assert")
        // A fix is a list of find-and-replace edits on one file.
        val fix = """{"summary":"-","edits":[{"file":"calc.py","find":"a - b","replace":"a + b"}]}"""
        // The report ties the issue to the evidence id from the failed run.
        val issue = client.send("issues", """{"root":"$f","report":{"title":"add subtracts","run":"$id","fix":$fix}}""")["id"].asString()
        client.send("issues/fix", mapOf("id" to issue))
        assertContains(calc(), "a + b")
        client.send("issues/fix/undo", mapOf("id" to issue))
        assertContains(calc(), "a - b")
        client.send("issues/dismiss", mapOf("id" to issue))
        // Once dismissed, the issue no longer appears in the list.
        assertEquals(0, client.send("issues").size())
    }

    @Test
    fun `a web flow on a local page - pictures only from run folders`() = testApplication {
        // Skips the test where no chromedriver is found.
        assumeTrue(ToolPaths.find("chromedriver") != null, "needs chromium-driver")
        open()
        // Port 0 on loopback takes any free port. The handler answers every path with one
        // paragraph.
        val page = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        page.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write("<p>Hello</p>".toByteArray()) } }
        page.start()
        // The flow is a url header, a --- separator and a list of steps, the last of which saves a
        // screenshot.
        val flow = "url: http://127.0.0.1:${page.address.port}/\n---\n- launchApp\n- assertVisible: Hello\n- takeScreenshot: shot\n"
        val evidence = client.run(mapOf("source" to flow))["evidence"]
        page.stop(0)
        assertEquals("PASSED", evidence["status"].asString())
        // Picture paths are relative to the find-bugs folder in the server's data folder.
        val picture = dataDir.resolve("find-bugs").relativize(Path.of(evidence["pictures"][0].asString()))
        assertEquals(200, client.status("picture?path=$picture"))
        // A path that climbs out of that folder is answered as not found.
        assertEquals(404, client.status("picture?path=runs/../../secret.png"))
    }

    @Test
    fun `facts, requirements, skills - another root is refused`() = testApplication {
        open()
        val facts = """{"root":"$f","facts":[{"key":"start","kind":"APP","fact":"pytest"}]}"""
        assertEquals("start", client.send("knowledge", facts)[0]["fact"]["key"].asString())
        assertEquals(true, client.send("knowledge/forget", mapOf("root" to f, "key" to "start"))["forgotten"].asBoolean())
        val requirement = client.send("requirements", mapOf("root" to f, "text" to "add adds"))["id"].asString()
        assertEquals(true, client.send("requirements/remove", mapOf("id" to requirement))["removed"].asBoolean())
        write("SKILL.md", "---\nname: sums\ndescription: Checks sums\n---\n")
        assertEquals("sums", client.send("skills/check", mapOf("path" to "SKILL.md"))["name"].asString())
        // home is not the opened folder, so a plan for it is refused with 409.
        assertEquals(409, client.status("hunts/plan", """{"root":"$home"}"""))
    }

    /**
     * Swaps System.out for a buffer and restores it in finally, even if runCli throws. The env map
     * gives the CLI its home and the server's URL, and stdin comes from the string.
     */
    private fun cli(app: String, vararg args: String, stdin: String = ""): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        val env = mapOf("WTFCODE_HOME" to home.toString(), "WTFCODE_APP" to app)
        val code = try { BugHuntCommands(env, ByteArrayInputStream(stdin.toByteArray())).runCli(args.toList()) } finally { System.setOut(old) }
        return code to out.toString()
    }

    @Test
    fun `the CLI answers from the server's stores, runners included`() {
        project()
        // A real server on port 0, since the CLI talks to it over HTTP.
        val server = AppServer(dataDir, 0, LicenseGate(dataDir))
        val engine = embeddedServer(Netty, host = "127.0.0.1", port = 0) { routesOf(server) }.start()
        try {
            // The bound port is read back from the started connector.
            val app = "http://127.0.0.1:${runBlocking { engine.engine.resolvedConnectors().first().port }}"
            // The folder is opened through the workspace manager directly, not through the route.
            runBlocking { server.workspaceManager.openFolder(folder, false) }
            // "-" makes the CLI read the plan from stdin. Exit code 0 means it was stored.
            assertEquals(0, cli(app, "plan", f, "-", stdin = plan.format(f)).first)
            // The failing pytest check gives exit code 1.
            assertEquals(1, cli(app, "test", f, "test_calc.py", "--check", "add").first)
            // The server's store holds the hunt, not the CLI's own data folder.
            assertEquals("FAILED", runBlocking { HuntStore(dataDir.toAbsolutePath().resolve("find-bugs")).load(folder) }!!.lines[0].state)
            // Nothing was written under the CLI's home.
            assertEquals(false, Files.exists(home.resolve("find-bugs")))
            // Starting a runner only proposes it until someone accepts it.
            val proposed = Json.mapper.readTree(cli(app, "start", f, "-", stdin = """{"name":"web","command":"sleep 60"}""").second)[0]
            assertEquals("PROPOSED", proposed["state"].asString())
            // Accepts the proposal through the API, as the app would.
            val answer = HttpRequest.newBuilder(URI("$app/api/find-bugs/runners/answer"))
                .POST(HttpRequest.BodyPublishers.ofString("""{"id":"${proposed["id"].asString()}","accept":true}""")).build()
            java.net.http.HttpClient.newHttpClient().send(answer, HttpResponse.BodyHandlers.discarding())
            assertContains(cli(app, "runners", f).second, "RUNNING")
            assertContains(cli(app, "stop", f, "web").second, "STOPPED")
            // sign-in waits for the person: a decline through the app answers it.
            val signIn = java.util.concurrent.CompletableFuture.supplyAsync { cli(app, "sign-in", f, "admin", "http://127.0.0.1:9/login") }
            val http = java.net.http.HttpClient.newHttpClient()
            // Polls up to 50 times, 100 ms apart, for the pending sign-in. firstNotNullOf throws
            // if none appears.
            val asked = (1..50).firstNotNullOf { Thread.sleep(100); Json.mapper.readTree(http.send(HttpRequest.newBuilder(URI("$app/api/find-bugs/sign-ins")).build(), HttpResponse.BodyHandlers.ofString()).body())["requests"].firstOrNull() }
            http.send(HttpRequest.newBuilder(URI("$app/api/find-bugs/sign-ins/decline")).POST(HttpRequest.BodyPublishers.ofString("""{"id":"${asked["id"].asString()}"}""")).build(), HttpResponse.BodyHandlers.discarding())
            assertContains(signIn.get().second, "declined")
        } finally {
            // Stops the server whether the test passes or fails.
            engine.stop(0, 0)
        }
    }
}
