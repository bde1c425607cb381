/*
 * Drives the `/api/requests` routes end to end through Ktor's test application. Each test installs
 * the server's routes over a fresh data directory and opens a temporary folder with POST
 * /api/open. Where an app is needed, a test registers a runner configuration that launches the
 * Python JSON server in APP on a free port. The first test starts that app, runs a saved
 * two-request collection under an environment, and reads back history, runs and a JUnit report.
 * The other tests check that each folder keeps its app's address, and that routes answer 409 or
 * 404. Any test that launches the app stops every runner run in a finally block.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The API client through the `/api/requests` routes, against a small JSON app the runner starts. */
class RequestRoutesTest {
    /**
     * Passed to appServer as the server's data directory; JUnit gives each test its own empty one.
     */
    @TempDir
    lateinit var dataDir: Path

    /**
     * The folder opened through /api/open; APP is written into it as app.py before the runner
     * configuration that launches it is saved.
     */
    @TempDir
    lateinit var folder: Path

    /**
     * Writes body with the project's Json writer as the raw request body, without setting a
     * content type. A null body is passed for routes such as app/start that take no input.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any?): HttpResponse =
        client.post(path) { setBody(Json.write(body)) }

    /**
     * Parses response text into a Jackson tree so fields can be read by name.
     */
    private fun json(text: String): JsonNode = Json.mapper.readTree(text)

    @Test
    fun `the app starts from Requests, a saved collection runs against it with the environment's variables, and lands in the history`() = testApplication {
        installRoutes(appServer(dataDir))
        // Binding port 0 lets the OS pick a free port. The socket is closed right away so the
        // Python app can bind the same port.
        val port = ServerSocket(0).use { it.localPort }
        folder.resolve("app.py").writeText(APP)
        post("/api/open", mapOf("path" to folder.toString()))
        // The runner runs `python3 app.py <port>`, and APP reads the port from sys.argv[1].
        val launch = mapOf("executable" to "python3", "args" to listOf("app.py", "$port"))
        // Here appUrl names the same port the app serves on, so start's reported url equals it.
        post("/api/runner/configurations", mapOf("name" to "api", "appUrl" to "http://127.0.0.1:$port", "launch" to launch))

        // The requests app view names the runner configuration saved just above, "api", as its
        // runner.
        assertEquals("api", json(client.get("/api/requests/app").bodyAsText())["runner"].asString())
        val start = json(post("/api/requests/app/start", null).bodyAsText())
        assertEquals("http://127.0.0.1:$port", start["url"].asString())
        assertTrue(start["started"].asBoolean())
        try {
            // One environment, dev, whose variables give {{token}} its value; the run below
            // selects it by name.
            post("/api/requests/environments", mapOf("environments" to listOf(mapOf("name" to "dev", "variables" to mapOf("token" to "s3cret")))))
            // The first request has only a path, so it must be resolved against the started app's
            // address. The second uses {{baseUrl}} and {{token}}, so an echoed token in its answer
            // shows both placeholders were filled in.
            val requests = listOf(
                mapOf("name" to "list", "url" to "/items"),
                mapOf("name" to "echo", "method" to "POST", "url" to "{{baseUrl}}/echo", "headers" to mapOf("X-Token" to "{{token}}"), "body" to "{\"n\": 1}"),
            )
            // The created collection comes back with an id, which the run below refers to.
            val collection = json(post("/api/requests/collections", mapOf("name" to "shop", "requests" to requests)).bodyAsText())

            // The run answers as a server-sent event stream, read here as one text.
            val stream = post("/api/requests/run", mapOf("collection" to collection["id"].asString(), "environment" to "dev")).bodyAsText()
            // Keeps the JSON of `data:` lines whose type is response; the finished event is
            // checked on the raw text instead.
            val responses = stream.lines().filter { it.startsWith("data:") }.map { json(it.removePrefix("data:")) }.filter { it["type"].asString() == "response" }
            // 200 then 201 shows the requests ran in collection order: APP answers GET with 200
            // and POST with 201.
            assertEquals(listOf(200, 201), responses.map { it["status"].asInt() })
            assertContains(responses[0]["body"].asString(), "\"apple\"")
            // APP's json.dumps puts a space after each colon, hence the exact spacing in `"token":
            // "s3cret"`.
            assertContains(responses[1]["body"].asString(), "\"token\": \"s3cret\"")
            assertContains(stream, "event: finished")

            val history = json(client.get("/api/requests/history").bodyAsText())
            // History lists the newest first: the echo POST, then the list GET.
            assertEquals(listOf("POST", "GET"), (0 until history.size()).map { history[it]["method"].asString() })
            // One history entry fetched by id keeps the status of its response, 201 for the echo.
            assertEquals(201, json(client.get("/api/requests/history/${history[0]["id"].asString()}").bodyAsText())["status"].asInt())
            val runId = json(client.get("/api/requests/runs").bodyAsText())[0]["id"].asString()
            // The newest run's JUnit report counts both requests, with no failures.
            assertContains(client.get("/api/requests/runs/$runId/junit").bodyAsText(), "tests=\"2\" failures=\"0\"")
        } finally {
            // Stops every runner run, the started Python app included, even when an assertion
            // fails, so the app does not keep serving after the test.
            for (run in json(client.get("/api/runner/runs").bodyAsText())) client.post("/api/runner/runs/${run["id"].asString()}/stop")
        }
    }

    @Test
    fun `each folder keeps the address its started app was found at`(@TempDir other: Path) = testApplication {
        installRoutes(appServer(dataDir))
        // Two free ports: port, where the app actually serves, and declared, named in appUrl with
        // nothing listening on it.
        val (port, declared) = List(2) { ServerSocket(0).use { it.localPort } }
        folder.resolve("app.py").writeText(APP)
        post("/api/open", mapOf("path" to folder.toString()))
        // The runner declares an address nothing answers at; the app prints the one it serves.
        val launch = mapOf("executable" to "python3", "args" to listOf("app.py", "$port"))
        post("/api/runner/configurations", mapOf("name" to "api", "appUrl" to "http://127.0.0.1:$declared", "launch" to launch))
        try {
            // start reports the address from the app's printed "Serving on" line, not the declared
            // appUrl.
            assertEquals("http://127.0.0.1:$port", json(post("/api/requests/app/start", null).bodyAsText())["url"].asString())
            // Asking about another folder forgets nothing of this one's running app.
            post("/api/open", mapOf("path" to other.toString()))
            // The other folder has no started app, so its url is JSON null.
            assertTrue(json(client.get("/api/requests/app").bodyAsText())["url"].isNull)
            post("/api/open", mapOf("path" to folder.toString()))
            // Reopening the first folder reports the same printed address again.
            assertEquals("http://127.0.0.1:$port", json(client.get("/api/requests/app").bodyAsText())["url"].asString())
        } finally {
            for (run in json(client.get("/api/runner/runs").bodyAsText())) client.post("/api/runner/runs/${run["id"].asString()}/stop")
        }
    }

    @Test
    fun `unknown ids answer 404, and nothing is kept before a folder is open`() = testApplication {
        installRoutes(appServer(dataDir))
        // Before any folder is open, the collections route answers 409.
        assertEquals(409, client.get("/api/requests/collections").status.value)
        post("/api/open", mapOf("path" to folder.toString()))
        // Once a folder is open, unknown run, history, collection and environment ids each answer
        // 404.
        assertEquals(404, client.get("/api/requests/runs/nope").status.value)
        assertEquals(404, client.get("/api/requests/history/nope").status.value)
        assertEquals(404, post("/api/requests/run", mapOf("collection" to "nope")).status.value)
        assertEquals(404, post("/api/requests/send", mapOf("url" to "/x", "environment" to "nope")).status.value)
    }

    private companion object {
        /** A JSON API: GET /items lists, POST /echo answers the body and the X-Token header it got. */
        val APP = """
            import json, sys
            from http.server import BaseHTTPRequestHandler, HTTPServer

            class Api(BaseHTTPRequestHandler):
                def answer(self, status, value):
                    body = json.dumps(value).encode()
                    self.send_response(status)
                    self.send_header("Content-Type", "application/json")
                    self.send_header("Content-Length", str(len(body)))
                    self.end_headers()
                    self.wfile.write(body)

                def do_GET(self):
                    self.answer(200, ["apple", "pear"] if self.path == "/items" else {"path": self.path})

                def do_POST(self):
                    sent = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
                    self.answer(201, {"token": self.headers.get("X-Token"), "body": json.loads(sent)})

            server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Api)
            print("Serving on http://127.0.0.1:%s" % sys.argv[1], flush=True)
            server.serve_forever()
        """.trimIndent()
    }
}
