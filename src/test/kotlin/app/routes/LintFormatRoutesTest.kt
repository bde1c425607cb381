/*
 * Writes a small folder of Kotlin, Python, TypeScript and Markdown files, opens it, and exercises
 * the lint and format routes. open installs the routes and posts the folder. The post helper
 * returns the raw response so a test can read either its status or its JSON, while get parses the
 * answer at once. The lint test saves a YAML rule, scans, waits while the scan runs, reads the
 * final scan from the watch socket and deletes the rule. The format test formats one file, changes
 * the indent settings and formats it again.
 */
package app.routes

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
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Lint rules and scans, and formatting, on a folder of Kotlin, Python and TypeScript opened through /api/open. */
class LintFormatRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    private val rule = "id: no-todo\nmessage: Finish it\nseverity: error\nlanguages: [kotlin, typescript]\npattern: TODO\n"

    private suspend fun ApplicationTestBuilder.open() {
        installRoutes(appServer(dataDir))
        // Parent directories are created first because the paths nest under src, tools and web.
        mapOf(
            "build.gradle.kts" to "plugins { kotlin(\"jvm\") }\n",
            "README.md" to "# Shop\nTODO: write more.\n",
            "src/Cart.kt" to "class Cart {\n  fun total() = 0 // TODO tax  \n}\n",
            "tools/report.py" to "# TODO: never scanned by the rule\n",
            "web/view.ts" to "export const size = 1; // TODO\n",
        ).forEach { (path, text) -> Files.createDirectories(folder.resolve(path).parent); Files.writeString(folder.resolve(path), text) }
        post("/api/open", mapOf("path" to folder.toString()))
    }

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any = mapOf<String, Any>()): HttpResponse =
        client.post(path) { setBody(Json.write(body)) }

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = client.get(path).json()

    @Test
    fun `save a rule, scan to see its findings and progress, delete the rule`() = testApplication {
        open()
        assertEquals("no-todo", post("/api/linter/rules/save", mapOf("yaml" to rule)).json()["id"].asString())
        assertEquals(listOf("TODO"), get("/api/linter/rules").toList().map { it["pattern"].asString() })
        // An empty dirs list is sent, and the expected filesTotal of 5 matches all five files
        // written by open.
        post("/api/linter/scan", mapOf("dirs" to listOf<String>()))
        // Waits at most 100 rounds of 50 ms while the state is running. After that it stops
        // waiting, and the asserts below report whatever state was reached.
        repeat(100) { if (get("/api/linter/scan")["state"].asString() == "running") delay(50) }
        createClient { install(WebSockets) }.webSocket("/api/linter/watch") {
            // The first binary frame on the watch socket carries the current scan under the scan
            // key.
            val scan = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())["scan"]
            assertEquals(listOf("done", "5", "5"), listOf("state", "filesDone", "filesTotal").map { scan[it].asString() })
            assertEquals(listOf("src/Cart.kt:2:22", "web/view.ts:1:27"), scan["findings"].toList().map { "${it["file"].asString()}:${it["line"]}:${it["column"]}" })
        }
        assertEquals(0, post("/api/linter/rules/delete", mapOf("id" to "no-todo")).json().size())
    }

    @Test
    fun `format a file, change a formatter setting and format again`() = testApplication {
        open()
        val request = mapOf("path" to "src/Cart.kt")
        // Default formatting indents the body by four spaces, trims the spaces after the comment
        // and keeps the final newline.
        assertEquals("class Cart {\n    fun total() = 0 // TODO tax\n}\n", post("/api/code/format", request).json()["text"].asString())
        post("/api/code/format/settings", mapOf("indentSize" to 2, "useTabs" to true, "trailingNewline" to false))
        assertEquals(true, get("/api/code/format/settings")["useTabs"].asBoolean())
        // With useTabs on, each indent level becomes one tab, and trailingNewline false drops the
        // last newline.
        assertEquals("class Cart {\n\tfun total() = 0 // TODO tax\n}", post("/api/code/format", request).json()["text"].asString())
        // An indent size of 0 is rejected with 400.
        assertEquals(400, post("/api/code/format/settings", mapOf("indentSize" to 0)).status.value)
    }
}
