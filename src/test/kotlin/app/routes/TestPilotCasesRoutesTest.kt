/*
 * Checks cases, runs, use cases and the web explore through the routes of an in-process server.
 * One TestPilotApp, started and closed in the companion, is shared by every test in the class.
 * Each test opens a fresh temporary folder and makes a project, and project returns that project's
 * route prefix, so calls read $p/…. Runs and explores are followed on sockets whose binary frames
 * are JSON snapshots; until reads frames until a predicate holds, and jpeg checks the start bytes
 * of served pictures. Within each test, setup and sign-in come before the explore and the tries,
 * and a flow with no url relies on the setup's origin.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The test pilot's test cases, runs, use cases and web explores, through the routes, against [TestPilotApp]. */
class TestPilotCasesRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    /**
     * An empty reply body is read as the JSON null, so second is never a Kotlin null and a refused
     * call can still be read for its status.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any = emptyMap<String, Any>()): Pair<Int, JsonNode> =
        client.post(path) { setBody(Json.write(body)) }.let { it.status.value to Json.mapper.readTree(it.bodyAsText().ifEmpty { "null" }) }

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.project(): String {
        post("/api/open", mapOf("path" to folder.toString()))
        // Returns the path prefix /api/testpilot/projects/<id>, not the bare id.
        return "/api/testpilot/projects/" + post("/api/testpilot/projects", mapOf("name" to "shop")).second["id"].asString()
    }

    /** The socket's frames, as JSON, until one passes [done]. */
    private suspend fun DefaultClientWebSocketSession.until(done: (JsonNode) -> Boolean): JsonNode {
        // Each receive waits with no time limit, so a predicate that never holds leaves the test
        // waiting; frames that fail it are dropped.
        while (true) {
            val frame = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
            if (done(frame)) return frame
        }
    }

    /**
     * A picture must have more than two bytes and start with 0xFF 0xD8, the JPEG start marker.
     */
    private fun jpeg(bytes: ByteArray) = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

    @Test
    fun `a web explore streams, stops, resumes signed in, serves its pictures and gives tests to try`() = testApplication {
        installRoutes(appServer(dataDir))
        val p = project()
        // The explore walks with what the project's sign-in kept.
        post("$p/setup", mapOf("origin" to app.origin, "signInUrl" to "${app.origin}/login", "username" to "ada", "password" to "secret"))
        assertEquals(true, post("$p/setup/sign-in").second["signedIn"].asBoolean())
        post("$p/use-cases/edit", mapOf("title" to "Browse items"))
        // Set inside the socket block and read after it closes.
        lateinit var scan: JsonNode
        createClient { install(WebSockets) }.webSocket("$p/explores/web/stream") {
            // Starting the explore inside the socket block lets the frames read below follow this
            // scan; the target query gives the start page.
            assertEquals("running", post("$p/explores/web?target=${app.origin}/").second["state"].asString())
            assertEquals(true, post("$p/explores/web/stop").second["stopped"].asBoolean())
            // Stop answers at once, and the frame with the stopped scan still holds pages waiting
            // in its queue, which resume then carries on from.
            val stopped = until { it["scan"]["state"].asString() == "stopped" }
            assertEquals("scan", stopped["type"].asString())
            assertTrue(stopped["scan"]["queue"].size() > 0)
            assertEquals("running", post("$p/explores/web/resume").second["state"].asString())
            // Reads frames until the resumed scan leaves running.
            scan = until { it["scan"]["state"].asString() != "running" }["scan"]
        }
        assertEquals("done", scan["state"].asString(), scan.toString())
        // The three screens are the home page, the items page and the tea page, in that order; the
        // tea page is reachable only when signed in.
        assertEquals(listOf("Shop", "Items", "Tea"), scan["screens"].toList().map { it["title"].asString() })
        assertEquals("walked", scan["coverage"]["useCases"][0]["state"].asString())
        // A finished scan cannot be resumed, so resume answers 409.
        assertEquals(409, post("$p/explores/web/resume").first)
        val id = get("$p/explores/web/last")["scan"]["id"].asString()
        // The explores list sums up the scan: the use case it walked.
        val listed = get("$p/explores").single()
        // walkedCount is read as text, so the count compares as "1".
        assertEquals(listOf("web", id, "1"), listOf(listed["engine"].asString(), listed["id"].asString(), listed["walkedCount"].asString()))
        assertEquals(3, get("$p/explores/web/$id")["screens"].size())
        assertTrue(jpeg(client.get("$p/explores/web/$id/screens/2.jpg").bodyAsBytes()))
        assertTrue(jpeg(client.get("$p/explores/web/$id/steps/2.jpg").bodyAsBytes()))
        // With three screens, 2.jpg is the last picture and 3.jpg is past the end, which shows
        // that numbering starts at 0.
        assertEquals(404, client.get("$p/explores/web/$id/screens/3.jpg").status.value)
        // An encoded parent step toward scan.json answers 404.
        assertEquals(404, client.get("$p/explores/web/$id/steps/..%2Fscan.json").status.value)
        assertContains(post("$p/explores/web/plan").second["note"].asString(), "stand-in")

        val proposed = post("$p/use-cases/plan").second.toList().map { it["title"].asString() to it["state"].asString() }
        // The draft Browse items stays first and keeps its state, followed by a proposed Sign in
        // and one proposed Visit per screen title.
        assertEquals(listOf("Browse items" to "draft", "Sign in" to "proposed", "Visit Shop" to "proposed", "Visit Items" to "proposed", "Visit Tea" to "proposed"), proposed)
        val cases = post("$p/generate").second
        // Three cases come back, and the third is the one tried below, whose two steps both pass
        // only if the try starts signed in.
        assertEquals(3, cases.size())
        assertContains(cases[0]["note"].asString(), "stand-in")
        // Tea is behind the sign-in: a try starts signed in, as the explore did.
        val tried = post("$p/try", mapOf("name" to "try", "flow" to cases[2]["flow"].asString())).second
        assertEquals("passed", tried["state"].asString(), tried.toString())
        assertEquals(listOf("PASSED", "PASSED"), tried["steps"].toList().map { it["status"].asString() })
    }

    @Test
    fun `cases run passing and failing, are proved, stopped and written, with runs and pictures on the live socket`() = testApplication {
        installRoutes(appServer(dataDir))
        val p = project()
        // Every flow starts at the home page and launches. good then asserts that Shop is visible
        // and bad that it is not, so bad fails at step 2.
        val header = "url: ${app.origin}/\n---\n- launchApp\n"
        val good = post("$p/cases", mapOf("name" to "Shop shows", "flow" to header + "- assertVisible: Shop\n")).second["id"].asString()
        val bad = post("$p/cases", mapOf("name" to "Shop hides", "flow" to header + "- assertNotVisible: Shop\n")).second["id"].asString()
        lateinit var proof: JsonNode
        // The runs socket is opened before any run starts. Each frame lists runs, and until waits
        // for a frame in which two of them are no longer running.
        createClient { install(WebSockets) }.webSocket("/api/testpilot/runs/live") {
            val passing = post("$p/cases/$good/run").second["id"].asString()
            val failing = post("$p/cases/$bad/run").second["id"].asString()
            val runs = until { frame -> frame["runs"].count { it["state"].asString() != "running" } == 2 }
            assertEquals("runs", runs["type"].asString())
            val states = runs["runs"].associate { it["id"].asString() to it }
            assertEquals("passed", states.getValue(passing)["state"].asString())
            assertEquals("failed", states.getValue(failing)["state"].asString())
            // The failed run keeps one picture, named for its failing step: step-2.jpg.
            assertEquals(listOf("step-2.jpg"), states.getValue(failing)["pictures"].toList().map { it.asString() })
            // Prove runs the passing case again, keeps one picture per step (proof-1 and proof-2
            // for its two steps) and stamps provenAt on the case.
            val proving = post("$p/cases/$good/prove").second["id"].asString()
            proof = until { frame -> frame["runs"].any { it["id"].asString() == proving && it["state"].asString() != "running" } }["runs"]
                .first { it["id"].asString() == proving }
        }
        assertEquals("passed", proof["state"].asString())
        assertEquals(listOf("proof-1.jpg", "proof-2.jpg"), proof["pictures"].toList().map { it.asString() })
        // asLong(0) gives 0 when provenAt is missing or not a number, and takeIf turns 0 into
        // null, so assertNotNull fails.
        assertNotNull(get("$p/cases/$good")["provenAt"].asLong(0).takeIf { it > 0 })
        assertTrue(jpeg(client.get("$p/runs/${proof["id"].asString()}/pictures/proof-2.jpg").bodyAsBytes()))
        // Only picture files are served, so the run's own run.json answers 404.
        assertEquals(404, client.get("$p/runs/${proof["id"].asString()}/pictures/run.json").status.value)
        // The case's runs are listed newest first: the proof, then the earlier run.
        assertEquals(listOf("proof", "run"), get("$p/cases/$good/runs").toList().map { it["kind"].asString() })

        post("$p/cases/$bad/run")
        post("$p/cases/$bad/stop")
        // Stopping right after starting leaves the newest run, at index 0, in the stopped state.
        assertEquals("stopped", get("$p/cases/$bad/runs")[0]["state"].asString())
        // Write saves the flow under .maestro in the opened folder, with the case name lowercased
        // and its space made a dash, so Shop shows becomes shop-shows.yaml.
        val written = Path.of(post("$p/cases/$good/write").second["path"].asString())
        assertEquals(folder.resolve(".maestro/shop-shows.yaml"), written)
        assertContains(Files.readString(written), "assertVisible: Shop")
    }

    @Test
    fun `use cases are added, changed, confirmed, deleted and talked over`() = testApplication {
        installRoutes(appServer(dataDir))
        val p = project()
        // A blank title answers 400.
        assertEquals(400, post("$p/use-cases/edit", mapOf("title" to " ")).first)
        // Edit answers with the whole use-case list, and with only one use case, index 0 is the
        // new one.
        val id = post("$p/use-cases/edit", mapOf("title" to "Buy tea", "steps" to listOf("Open Tea"))).second[0]["id"].asString()
        // Sending an id changes that use case, and steps left out of the request are kept.
        val changed = post("$p/use-cases/edit", mapOf("id" to id, "title" to "Buy green tea")).second[0]
        assertEquals("Buy green tea" to "Open Tea", changed["title"].asString() to changed["steps"][0].asString())
        // Confirming an unknown id answers 404.
        assertEquals(404, post("$p/use-cases/confirm", mapOf("ids" to listOf("nope"))).first)
        assertEquals("confirmed", post("$p/use-cases/confirm", mapOf("ids" to listOf(id))).second[0]["state"].asString())
        val chat = post("$p/use-cases/chat", mapOf("message" to "What is missing?")).second
        // The chat reply repeats the question it was asked.
        assertContains(chat["reply"].asString(), "What is missing?")
        // Delete answers with the emptied list, and deleting the same id again answers 404.
        assertEquals(0, post("$p/use-cases/edit", mapOf("id" to id, "delete" to true)).second.size())
        assertEquals(404, post("$p/use-cases/edit", mapOf("id" to id, "delete" to true)).first)
    }

    @Test
    fun `runs and explores need the app's address, an explore to work from and flows a browser takes`() = testApplication {
        installRoutes(appServer(dataDir))
        val p = project()
        val scenario = post("$p/scenario", mapOf("name" to "Sign in", "steps" to listOf("launchApp", "tapOn: Sign in"))).second
        // A scenario's steps become flow lines with no url header.
        assertEquals("- launchApp\n- tapOn: Sign in\n", scenario["flow"].asString())
        // A flow with no url runs against the setup's address: there is none yet.
        assertEquals(409, post("$p/cases/${scenario["id"].asString()}/run").first)
        // Without an origin, starting an explore answers 409 and a target that is not http answers
        // 400. With no explore to work from, resume, generate and use-case plan all answer 409.
        assertEquals(409, post("$p/explores/web").first)
        assertEquals(400, post("$p/explores/web?target=ftp://127.0.0.1/").first)
        assertEquals(409, post("$p/explores/web/resume").first)
        assertEquals(409, post("$p/generate").first)
        assertEquals(409, post("$p/use-cases/plan").first)
        assertEquals(404, post("$p/cases/nope/run").first)
        val plan = post("$p/plan/edit", mapOf("instruction" to "Test signing in first")).second
        // The plan lists each case with its proof state, and Sign in has never been proved.
        assertEquals(listOf("Sign in: not proven"), plan["items"].toList().map { it.asString() })
        assertContains(plan["note"].asString(), "stand-in")
    }

    companion object {
        lateinit var app: TestPilotApp

        @BeforeAll @JvmStatic fun start() { app = TestPilotApp() }

        @AfterAll @JvmStatic fun stop() = app.close()
    }
}
