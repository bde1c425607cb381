/*
 * Checks projects, setup, sign-in, the API document and the API explore through an in-process
 * server, plus one direct call to ApiDocsReader. Each test gets its own TestPilotApp, closed after
 * the test, and fresh temporary folders. send does a GET when it has no body and a POST with a
 * JSON body otherwise, returning the status and the JSON or null; ok asserts 200 and returns the
 * JSON. project writes a small app.py under shop/, opens the folder, makes a project on that
 * subfolder and saves a setup naming the site and its account, and every later call in a test
 * relies on that setup.
 */
package app.routes

import com.altatix.apidoc.ApiDocManager
import com.altatix.cli.testpilot.ApiDocsReader
import com.altatix.client.Json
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
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The test pilot's projects, setup, sign-in, API document and API explore, through the routes against [TestPilotApp]. */
class TestPilotSetupRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path
    /**
     * JUnit makes a new instance for each test by default, so each test gets its own server, which
     * stopApp closes.
     */
    private val app = TestPilotApp()
    private val projects = "/api/testpilot/projects"

    @AfterEach
    fun stopApp() = app.close()

    /**
     * Any body, even an empty map, turns the call into a POST, which is why callers pass emptyMap
     * to post with no fields.
     */
    private suspend fun ApplicationTestBuilder.send(path: String, body: Any? = null): Pair<Int, JsonNode?> {
        val answer: HttpResponse = if (body == null) client.get(path) else client.post(path) { setBody(Json.write(body)) }
        return answer.status.value to runCatching { Json.mapper.readTree(answer.bodyAsText()) }.getOrNull()
    }

    /**
     * The failure message carries the path and the parsed reply.
     */
    private suspend fun ApplicationTestBuilder.ok(path: String, body: Any? = null): JsonNode =
        send(path, body).let { (status, json) -> assertEquals(200, status, "$path: $json"); json!! }

    /** Opens the folder (with the app's code in `shop/`) and makes a project of it whose setup names the app. */
    private suspend fun ApplicationTestBuilder.project(): String {
        Files.createDirectories(folder.resolve("shop"))
        // The code declares GET /health and /items/<int:id> for GET and DELETE, three operations
        // in all, which the document read from code shows as /items/{id}.
        Files.writeString(folder.resolve("shop/app.py"), "@app.get(\"/health\")\ndef health():\n    pass\n\n@app.route(\"/items/<int:id>\", methods=[\"GET\", \"DELETE\"])\ndef item(id):\n    pass\n")
        ok("/api/open", mapOf("path" to folder.toString()))
        val id = ok(projects, mapOf("name" to "Shop", "path" to "shop"))["id"].asString()
        // The origin is saved with a trailing slash, and the setup read back later shows it
        // without one.
        ok("$projects/$id/setup", mapOf("origin" to app.origin + "/", "signInUrl" to "${app.origin}/login", "username" to "ada", "password" to "secret"))
        return id
    }

    @Test
    fun `projects are created, read, renamed and deleted, and the setup keeps the app's address and account`() = testApplication {
        installRoutes(appServer(dataDir))
        val id = project()
        assertEquals("Shop", ok("$projects/$id")["name"].asString())
        assertEquals("Shop 2", ok("$projects/$id", mapOf("name" to "Shop 2"))["name"].asString())
        assertEquals(listOf(id), ok(projects).toList().map { it["id"].asString() })
        val setup = ok("$projects/$id/setup")
        assertEquals(app.origin, setup["web"]["origin"].asString())
        assertEquals("ada", setup["web"]["username"].asString())
        // The password must not appear anywhere in the setup reply.
        assertTrue("secret" !in setup.toString())
        // Delete answers with the emptied project list.
        assertEquals(0, ok("$projects/$id/delete", emptyMap<String, Any>()).size())
    }

    @Test
    fun `the sign-in is captured from the page and checked, and its token carries the API explore`() = testApplication {
        installRoutes(appServer(dataDir))
        val id = project()
        val signIn = ok("$projects/$id/setup/sign-in", emptyMap<String, Any>())
        assertEquals(true, signIn["signedIn"].asBoolean(), signIn.toString())
        // The captured cookies are listed by name, including session from the site's Set-Cookie
        // header.
        assertTrue(signIn["cookies"].any { it.asString() == "session" })
        assertEquals(true, ok("$projects/$id/setup/sign-in/check?target=${app.origin}/items", emptyMap<String, Any>())["signedIn"].asBoolean())
        assertEquals(true, ok("$projects/$id/setup")["web"]["signedIn"].asBoolean())
        // Token capture returns the value the signed-in home page put in localStorage.
        assertEquals(TestPilotApp.TOKEN, ok("$projects/$id/setup/token/capture", emptyMap<String, Any>())["token"].asString())

        // The API document is set before the explore, which calls the document's operations.
        ok("$projects/$id/setup/api-docs/check", mapOf("source" to "${app.origin}/openapi.json"))
        val started = ok("$projects/$id/explores/api", mapOf("name" to "all"))
        assertEquals("running", started["state"].asString())
        var explore = started
        // Polls the last explore up to 100 times with 100 ms between, for as long as it is
        // running.
        repeat(100) { if (explore["state"].asString() == "running") delay(100).also { explore = ok("$projects/$id/explores/api/last")["explore"] } }
        assertEquals("done", explore["state"].asString())
        // One verdict per operation: the two item reads are confirmed, and /api/broken, which
        // answers 500, fails.
        assertEquals(listOf("confirmed", "confirmed", "failed"), explore["useCases"].toList().map { it["verdict"].asString() })
        assertEquals("/api/items/1", explore["calls"][1]["path"].asString())
        // calls[1] is the second call, so the calls route counts from 1, and call 3 is the third
        // call, to /api/broken, with status 500.
        assertEquals(500, ok("$projects/$id/explores/api/${started["id"].asString()}/calls/3")["status"].asInt())
        createClient { install(WebSockets) }.webSocket("$projects/$id/explores/api/stream") {
            // Connecting after the explore has ended still sends its state first, and that state
            // is done.
            val event = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
            assertEquals("api-explore", event["type"].asString())
            assertEquals("done", event["explore"]["state"].asString())
        }

        // Forgetting drops the kept session, so the same check then reports not signed in.
        assertEquals(false, ok("$projects/$id/setup/sign-in/forget", emptyMap<String, Any>())["signedIn"].asBoolean())
        assertEquals(false, ok("$projects/$id/setup/sign-in/check?target=${app.origin}/items", emptyMap<String, Any>())["signedIn"].asBoolean())
    }

    @Test
    fun `the app's OpenAPI document is found, checked and read, and so is the one its code declares`() = testApplication {
        installRoutes(appServer(dataDir))
        val id = project()
        val document = "${app.origin}/openapi.json"
        assertTrue(ok("$projects/$id/setup/api-docs")["candidates"].any { it.asString() == document })
        val checked = ok("$projects/$id/setup/api-docs/check", mapOf("source" to document))
        // Reading all three as text lets version 1 and the count 3 compare as strings.
        assertEquals(listOf("Shop", "1", "3"), listOf("title", "version", "operations").map { checked[it].asString() })
        assertEquals(document, ok("$projects/$id/setup")["apiDocs"].asString())
        assertTrue(ok("$projects/$id/api-docs/document")["paths"].has("/api/items/{id}"))

        // The source code reads the routes in app.py, which give three operations.
        assertEquals(3, ok("$projects/$id/setup/api-docs/check", mapOf("source" to "code"))["operations"].asInt())
        val fromCode = ok("$projects/$id/api-docs/document?target=code")["paths"]
        // Sorting makes the check independent of the order of propertyNames.
        assertEquals(listOf("delete", "get"), fromCode["/items/{id}"].propertyNames().toList().sorted())
        // A page that is not an OpenAPI document answers 422.
        assertEquals(422, send("$projects/$id/setup/api-docs/check", mapOf("source" to "${app.origin}/items")).first)
    }

    @Test
    fun `a document read from an address ends cancelled when its caller is cancelled, not refused`(): Unit = runBlocking {
        // Only the workspace manager is taken from appServer; no test server runs here.
        val workspace = appServer(dataDir).workspaceManager
        val reader = ApiDocsReader(workspace, ApiDocManager(workspace))
        // Takes the connection and never answers.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            val read = async(Dispatchers.IO) { reader.readDocument("http://127.0.0.1:${silent.localPort}/openapi.json") }
            // After 300 ms the read is waiting, and cancelling it must make await throw
            // CancellationException rather than a refusal error.
            delay(300)
            read.cancel()
            assertIs<CancellationException>(runCatching { read.await() }.exceptionOrNull())
        }
    }

    @Test
    fun `project paths, unknown projects and explores, and addresses that are not http are refused`() = testApplication {
        installRoutes(appServer(dataDir))
        // Listing projects before any folder is opened answers 409.
        assertEquals(409, send(projects).first)
        val id = project()
        // A project path must name an existing folder inside the opened one, so an absolute path,
        // a parent step and a missing name each answer 400.
        for (path in listOf("/etc", "../x", "missing")) assertEquals(400, send(projects, mapOf("path" to path)).first, path)
        assertEquals(404, send("$projects/nope").first)
        assertEquals(404, send("$projects/$id/explores/api/nope").first)
        assertEquals(400, send("$projects/$id/setup", mapOf("origin" to "file:///etc/passwd")).first)
        // Starting an API explore right after project, before any API document is set or token
        // captured, answers 409.
        assertEquals(409, send("$projects/$id/explores/api", emptyMap<String, Any>()).first)
    }
}
