/*
 * Drives the server inside Ktor's test host, and each test installs the routes over a fresh data
 * folder before calling them over HTTP. The first test opens the sample folder, polls status until
 * it is ready, reads the language list and expects the tool install to stream a failure. The
 * second posts a prefix and a suffix to the suggestion route. The third checks which query strings
 * the bill route accepts.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Languages and tool installs, inline suggestions and cloud bills, as the running server registers them. */
class LanguageRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    @Test
    fun `the folder's languages are listed, and a tool not on the PATH is refused by the download stand-in`() = testApplication {
        installRoutes(appServer(dataDir))
        client.post("/api/open") { setBody(Json.write(mapOf("path" to SampleProject.writeTo(folder).toString()))) }
        // Indexing runs after the open call returns, so status is polled every 100 ms until its
        // body contains the quoted word ready. withTimeout fails the test after 20 seconds rather
        // than looping forever.
        withTimeout(20_000) { while (!client.get("/api/status").bodyAsText().contains("\"ready\"")) delay(100) }
        val languages = Json.mapper.readTree(client.get("/api/languages").bodyAsText())["languages"]
        val kotlin = languages.first { it["id"].asString() == "kotlin" }
        assertEquals(2, kotlin["files"].asInt())
        assertEquals("kotlin-language-server", kotlin["tools"][0]["id"].asString())
        // The install answers as an event stream, so the body is read whole and must begin with
        // the failed event line.
        val events = client.post("/api/languages/tools/kotlin-language-server/install").bodyAsText()
        assertTrue(events.startsWith("event: failed") && "cannot be downloaded here" in events, events)
    }

    @Test
    fun `an inline suggestion answers through the AI stand-in with the text at the cursor`() = testApplication {
        installRoutes(appServer(dataDir))
        val body = Json.write(mapOf("file" to "a.kt", "prefix" to "fun greet(", "suffix" to ")"))
        val text = Json.mapper.readTree(client.post("/api/inline/suggest") { setBody(body) }.bodyAsText())["text"].asString()
        // The answer joins prefix and suffix around a <cursor> marker, so fun greet( and ) come
        // back as greet(<cursor>).
        assertTrue(text.startsWith("[AI stand-in]") && "greet(<cursor>)" in text, text)
    }

    @Test
    fun `a bill needs both days in ISO form`() = testApplication {
        installRoutes(appServer(dataDir))
        assertEquals(200, client.get("/api/cloud/usage/bill?from=2026-01-01&to=2026-01-31").status.value)
        // A one-digit month and day is not ISO form, and the next request has no to parameter at
        // all; both get 400.
        assertEquals(400, client.get("/api/cloud/usage/bill?from=2026-1-1&to=2026-01-31").status.value)
        assertEquals(400, client.get("/api/cloud/usage/bill?from=2026-01-01").status.value)
    }
}
