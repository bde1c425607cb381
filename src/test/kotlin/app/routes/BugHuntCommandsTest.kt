/*
 * Runs the find-bugs command line in process, with an environment map and a fake stdin, capturing
 * stdout and stderr to check exit codes and printed JSON. WTFCODE_HOME points each call at a
 * temporary home. Facts, plans and test runs written by one call are therefore read back by later
 * calls in the same test. The exit codes seen here are 0 for success, 1 for a failed test or flow,
 * 2 for bad usage or input, and 3 when a needed plan, line or app is absent. Some tests start a
 * loopback HttpServer that serves a web page or answers on the app's runners route.
 */
package app.routes

import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The find-bugs command line as Main calls it: `BugHuntCommands(env, stdin).runCli(args)`, no app running. */
class BugHuntCommandsTest {
    @TempDir lateinit var home: Path
    @TempDir lateinit var folder: Path

    /**
     * Holds the exit code and both captured streams of one call. json parses stdout and throws if
     * it is not JSON.
     */
    data class Answer(val code: Int, val out: String, val err: String) {
        val json: JsonNode get() = Json.mapper.readTree(out)
    }

    private fun cli(vararg args: String, stdin: String = "", app: String? = null): Answer {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        // System.out and System.err are process-wide, so they are swapped only for this call and
        // restored in finally, even if runCli throws.
        val (oldOut, oldErr) = System.out to System.err
        System.setOut(PrintStream(out, true))
        System.setErr(PrintStream(err, true))
        val code = try {
            // WTFCODE_APP is added only when app is given. Without it, app-only verbs report that
            // the app is not open.
            BugHuntCommands(mapOf("WTFCODE_HOME" to home.toString()) + listOfNotNull(app?.let { "WTFCODE_APP" to it }), ByteArrayInputStream(stdin.toByteArray()))
                .runCli(args.toList())
        } finally {
            System.setOut(oldOut)
            System.setErr(oldErr)
        }
        return Answer(code, out.toString(), err.toString())
    }

    /**
     * Writes the file under the folder, creating parent directories, and returns its path as a
     * string.
     */
    private fun file(name: String, text: String): String =
        folder.resolve(name).also { Files.createDirectories(it.parent); Files.writeString(it, text) }.toString()

    private val f get() = folder.toString()

    @Test
    fun `usage, unknown verbs and the guide`() {
        assertEquals(0, cli("--help").code)
        assertContains(cli().out, "Usage:")
        // An unknown verb is a usage error, giving code 2 and a message on stderr.
        val unknown = cli("hnt", f)
        assertEquals(2, unknown.code)
        assertContains(unknown.err, "Unknown Find Bugs command: hnt")
        assertContains(cli("guide").out, "wtfcode find-bugs plan <folder>")
        assertContains(cli("guide", "plan").out, "INTEGRATION")
    }

    @Test
    fun `facts are learned, shown and forgotten across calls`() {
        val facts = file("facts.json", """{"facts":[{"key":"start","kind":"APP","fact":"npm run dev"}]}""")
        assertEquals(0, cli("learn", f, facts).code)
        // "-" reads the facts from stdin. A bare array is accepted as well as the {"facts": [...]}
        // form read from the file.
        assertEquals(0, cli("learn", f, "-", stdin = """[{"key":"sign-in","kind":"SIGN_IN","fact":"bob / pw"}]""").code)
        val known = cli("knowledge", f).json.path("facts").toList().map { it.path("key").asString() }
        // Facts are listed in the order they were learned.
        assertEquals<List<String>>(listOf("start", "sign-in"), known)
        assertEquals(true, cli("forget", f, "start").json.path("forgotten").asBoolean())
        assertEquals<List<String>>(listOf("sign-in"), cli("knowledge", f).json.path("facts").toList().map { it.path("key").asString() })
    }

    @Test
    fun `a plan starts the hunt and lines can be skipped`() {
        // Hunting before any plan exists exits 3.
        assertEquals(3, cli("hunt", f).code)
        val plan = file("plan.json", """{"checks":[{"id":"1","change":"login","level":"UNIT","why":"pure"}]}""")
        assertEquals("PLANNED", cli("plan", f, plan).json.path("lines")[0].path("state").asString())
        // The words after the line id are joined with spaces into the skip reason.
        assertEquals(0, cli("skip", f, "1", "needs", "a", "phone").code)
        val line = cli("hunt", f).json.path("lines")[0]
        assertEquals("SKIPPED", line.path("state").asString())
        assertEquals("needs a phone", line.path("skipped").asString())
    }

    @Test
    fun `the project's own tests run, are listed and read back`() {
        file(".maestro/login.yaml", "appId: app\n---\n- launchApp\n")
        file("test_ok.py", "def test_ok():\n    assert 1 + 1 == 2\n")
        // The first listed test is the .maestro flow, given by its path relative to the folder.
        assertEquals(".maestro/login.yaml", cli("tests", f).json[0].path("path").asString())
        val run = cli("test", f, "test_ok.py")
        assertEquals(0, run.code, run.err)
        assertEquals("PASSED", run.json.path("status").asString())
        val id = run.json.path("id").asString()
        // result reads the stored run back by the id that test printed.
        assertEquals("PASSED", cli("result", f, id).json.path("status").asString())
    }

    @Test
    fun `a web flow runs in Chromium and a device flow is blocked`() {
        // The test is skipped, not failed, when chromedriver cannot be found.
        assumeTrue(ToolPaths.find("chromedriver") != null, "chromium-driver is installed by .ci/run")
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The page shows the welcome text only after the button is clicked, so the flow passes
        // only if tapOn really clicks Sign in.
        server.createContext("/") { exchange ->
            val page = "<html><body><button onclick=\"document.body.append('Welcome, bob')\">Sign in</button></body></html>"
            // The string length serves as the byte count because the page is plain ASCII.
            exchange.sendResponseHeaders(200, page.length.toLong())
            exchange.responseBody.use { it.write(page.toByteArray()) }
        }
        server.start()
        try {
            val flow = "url: http://127.0.0.1:${server.address.port}/\n---\n- launchApp\n- tapOn: Sign in\n- assertVisible: Welcome, bob\n"
            val web = cli("web", f, "-", stdin = flow)
            assertEquals(0, web.code, web.out + web.err)
            // With alice the assertVisible text never appears, so run exits 1.
            assertEquals(1, cli("run", f, "-", stdin = flow.replace("bob", "alice")).code)
        } finally {
            server.stop(0)
        }
        // A device flow is reported with status BLOCKED and code 3 rather than as a failure.
        val mobile = cli("mobile", f, "-", "emulator-5554", stdin = "appId: com.example\n---\n- launchApp\n")
        assertEquals(3, mobile.code)
        assertEquals("BLOCKED", mobile.json.path("status").asString())
    }

    @Test
    fun `changes come from git and the listings print JSON`() {
        // The identity flags are passed only on the commit, the one git call here that needs an
        // author.
        fun git(vararg args: String) = assertEquals(0, ProcessBuilder(listOf("git", "-C", f) + args).start().waitFor())
        git("init", "-q")
        file("a.txt", "one\n")
        git("add", ".")
        git("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "one")
        file("a.txt", "one\ntwo\n")
        val changed = cli("changes", f).json.path("files")[0]
        assertEquals("a.txt", changed.path("path").asString())
        assertEquals(2, changed.path("lines")[0].path("from").asInt())
        assertEquals(0, cli("requirements", f).json.size())
        assertEquals(0, cli("origins").code)
        assertEquals(0, cli("devices").code)
        assertContains(cli("setup").out, "missing")
        val run = cli("test", f, file("test_ok.py", "def test_ok():\n    pass\n")).json.path("id").asString()
        // The issue refers to the earlier test run by its id.
        val issue = cli("issue", f, "-", stdin = """{"title":"t","expected":"e","actual":"a","run":"$run"}""")
        assertEquals("t", issue.json.path("report").path("title").asString())
    }

    @Test
    fun `app-only verbs need the app`() {
        val runners = cli("runners", f)
        assertEquals(3, runners.code)
        assertContains(runners.err, "The app is not open on this folder")
        // sign-in is app-only as well and exits 3 without WTFCODE_APP.
        assertEquals(3, cli("sign-in", f, "user", "http://127.0.0.1:1/").code)
        // With WTFCODE_APP they go to the app, whose refusals keep their status: 400 is invalid input.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // GET lists one runner. Any other method is refused with 400 and a message.
        server.createContext("/api/find-bugs/runners") { exchange ->
            val (status, body) = if (exchange.requestMethod == "GET") {
                200 to """{"runners":[{"id":"r1","name":"web","command":"npm run dev","state":"RUNNING"}]}"""
            } else {
                400 to """{"code":"BAD","message":"No runner named api."}"""
            }
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val app = "http://127.0.0.1:${server.address.port}"
            assertEquals("web", cli("runners", f, app = app).json[0].path("name").asString())
            val refused = cli("stop", f, "api", app = app)
            // The app's 400 becomes exit code 2, and its message reaches stderr.
            assertEquals(2, refused.code)
            assertContains(refused.err, "No runner named api.")
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `exceptions map to exit codes`() {
        // Unparsable JSON, a missing folder and a missing file argument are all input errors with
        // code 2.
        assertEquals(2, cli("plan", f, "-", stdin = "{not json").code)
        assertEquals(2, cli("hunt", folder.resolve("missing").toString()).code)
        assertEquals(2, cli("learn", f).code)
        cli("plan", f, "-", stdin = """[{"id":"1","change":"c","level":"UI","why":"w"}]""")
        assertEquals(3, cli("skip", f, "7", "why").code)
    }

    @Test
    fun `stdin is read up to 512 KiB`() {
        // One byte over 512 KiB is refused before any parsing.
        val big = cli("learn", f, "-", stdin = " ".repeat(512 * 1024 + 1))
        assertEquals(2, big.code)
        assertContains(big.err, "exceeds 512 KiB")
        // Exactly the limit is read, and then judged as JSON.
        assertContains(cli("learn", f, "-", stdin = "[]" + " ".repeat(512 * 1024 - 2)).out, "Nothing is known")
    }

    @Test
    fun `--wait takes 10 to 600 seconds`() {
        file("test_ok.py", "def test_ok():\n    pass\n")
        // 9 and 601 are just outside the accepted range, and --wait with no value is also a usage
        // error.
        assertEquals(2, cli("test", f, "test_ok.py", "--wait", "9").code)
        assertEquals(2, cli("test", f, "test_ok.py", "--wait", "601").code)
        assertEquals(2, cli("result", f, "x", "--wait").code)
        // The upper bound of 600 itself is accepted.
        assertEquals(0, cli("test", f, "test_ok.py", "--wait", "600").code)
    }

    @Test
    fun `--check names lines of the plan, and the run counts for them`() {
        file("test_ok.py", "def test_ok():\n    pass\n")
        val none = cli("test", f, "test_ok.py", "--check", "1")
        // --check before any plan exists exits 3.
        assertEquals(3, none.code)
        assertContains(none.err, "There is no plan yet")
        cli("plan", f, "-", stdin = """[{"id":"1","change":"c","level":"UNIT","why":"w"}]""")
        assertContains(cli("test", f, "test_ok.py", "--check", "1,2").err, "The plan has no line 2")
        // Spaces are trimmed and duplicate ids collapse, so the run records check 1 once.
        assertEquals("1", cli("test", f, "test_ok.py", "--check", " 1,1 ").json.path("check").asString())
        val line = cli("hunt", f).json.path("lines")[0]
        assertEquals("PASSED", line.path("state").asString())
        assertEquals(1, line.path("runs").size())
    }

    @Test
    fun `stores keep revisions and rewritten lines`() {
        val fact = """[{"key":"k","kind":"DATA","fact":"%s"}]"""
        cli("learn", f, "-", stdin = fact.format("a"))
        // Learning an identical fact again keeps revision 1. A changed fact text raises it to 2.
        cli("learn", f, "-", stdin = fact.format("a"))
        assertEquals(1, cli("knowledge", f).json.path("facts")[0].path("revision").asInt())
        cli("learn", f, "-", stdin = fact.format("b"))
        assertEquals(2, cli("knowledge", f).json.path("facts")[0].path("revision").asInt())
        val plan = """[{"id":"1","change":"%s","level":"UNIT","why":"w"}]"""
        cli("plan", f, "-", stdin = plan.format("a"))
        assertEquals(1, cli("plan", f, "-", stdin = plan.format("b")).json.path("lines")[0].path("rewritten").asInt())
    }

    @Test
    fun `a failing test run is parsed into its failing cases`() {
        file("test_calc.py", "def test_ok():\n    pass\n\ndef test_sum():\n    assert 1 + 1 == 3, 'sum is off'\n")
        val run = cli("test", f, "test_calc.py")
        // One failing case makes the command exit 1, matching the run's exitCode. The passing case
        // only shows in the tally.
        assertEquals(1, run.code)
        assertEquals("FAILED", run.json.path("status").asString())
        val cases = run.json.path("cases")
        assertEquals<List<String>>(listOf("test_sum"), cases.toList().map { it.path("name").asString() })
        assertContains(cases[0].path("message").asString(), "sum is off")
        assertEquals(1, run.json.path("tally").path("passed").asInt())
        assertEquals(1, run.json.path("exitCode").asInt())
    }
}
