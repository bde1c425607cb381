/*
 * Checks the code map routes against a sample project written into a temporary folder, covering
 * map levels, search, call paths, health findings and change impact. Most tests call openSample,
 * which installs the routes, writes the sample, opens the folder and then polls the status route
 * until the index is ready, since the map routes answer from that index. Files a test adds must be
 * written before openSample so that the index sees them.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The code map on the sample folder, through the routes as the running server registers them. */
class CodemapRoutesTest {
    @TempDir lateinit var dataDir: Path

    @TempDir lateinit var folder: Path

    /**
     * Parses every answer as JSON whatever its status, so the refusal tests use client directly to
     * read status codes.
     */
    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any) = client.post(path) { setBody(Json.write(body)) }.bodyAsText().let(Json.mapper::readTree)

    private suspend fun ApplicationTestBuilder.openSample() {
        installRoutes(appServer(dataDir))
        SampleProject.writeTo(folder)
        post("/api/open", mapOf("path" to folder.toString()))
        repeat(50) {
            if (get("/api/status")["state"].asString() == "ready") return
            delay(100)
        }
        error("the index never got ready")
    }

    private fun JsonNode.ids(field: String = "id") = toList().map { it[field].asString() }

    @Test
    fun `the map, a file's view, search, path and tour answer from the index`() = testApplication {
        openSample()
        assertTrue(get("/api/codemap")["nodes"].ids().containsAll(listOf("src", "java", "py", "go")))
        // Scoped to src at file level, exactly the two Kotlin files come back, in this order.
        assertEquals(listOf("src/Main.kt", "src/Store.kt"), get("/api/codemap?level=file&scope=src")["nodes"].ids())
        val file = get("/api/codemap/file?path=src/Main.kt")
        assertEquals(listOf("main()", "greet()"), file["functions"].ids("label"))
        assertTrue("src/Store.kt#Store.save" in file["uses"].ids("to"))
        assertEquals("greet", get("/api/codemap/search?q=greet")["hits"][0]["symbol"].asString())
        // The call path from main to check runs through Store.save, giving three nodes in call
        // order.
        val path = get("/api/codemap/path?from=main&to=check")
        assertEquals(listOf("src/Main.kt#main", "src/Store.kt#Store.save", "src/Store.kt#Store.check"), path["nodes"].ids())
        assertEquals("src/Main.kt#main", get("/api/codemap/tour")["entries"][0]["id"].asString())
    }

    @Test
    fun `health finds a call cycle, keeps its ruling, and notes come and go`() = testApplication {
        Files.createDirectories(folder.resolve("web"))
        // Two functions that call each other form the one cycle health must find; single() fails
        // if it finds none or more than one.
        Files.writeString(folder.resolve("web/loop.js"), "function ping() { pong(); }\nfunction pong() { ping(); }\n")
        openSample()
        val id = get("/api/codemap/health")["findings"].single()["id"].asString()
        val ruled = post("/api/codemap/health/ruling", mapOf("finding" to id, "verdict" to "accept", "note" to "on purpose"))
        assertEquals("accept", ruled["findings"][0]["ruling"]["verdict"].asString())
        // Adding a note answers an array holding it; removing that note by id answers an empty
        // array.
        val note = post("/api/codemap/health/input", mapOf("text" to "payments are fragile")).single()
        assertTrue(post("/api/codemap/health/input/remove", mapOf("id" to note["id"].asString())).isEmpty)
    }

    @Test
    fun `impact follows callers, and the changed files of the working tree`() = testApplication {
        openSample()
        // Compared as a set, so the order the callers come in does not matter.
        assertEquals(setOf("src/Store.kt#Store.save", "src/Main.kt#main"), get("/api/codemap/impact?symbol=Store.check")["callers"].toList().map { it["node"]["id"].asString() }.toSet())
        // Makes the folder a git repository with one commit; the -c options give the commit an
        // identity without any global git config.
        for (args in listOf(listOf("init", "-q"), listOf("add", "."), listOf("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "start"))) {
            ProcessBuilder(listOf("git", "-C", folder.toString()) + args).start().waitFor()
        }
        // Changing Store.kt after the commit leaves one modified file in the working tree; impact
        // with no symbol then reports that file, with main as the only impacted function.
        Files.writeString(folder.resolve("src/Store.kt"), SampleProject.files.getValue("src/Store.kt").replace("check(value)", "check(value.trim())"))
        val range = get("/api/codemap/impact")
        assertEquals(listOf("src/Store.kt"), range["files"].toList().map { it.asString() })
        assertEquals(listOf("src/Main.kt#main"), range["impacted"].toList().map { it["node"]["id"].asString() })
    }

    @Test
    fun `bad levels, unknown files and functions are refused`() = testApplication {
        openSample()
        // A level the map does not know answers 400, while unknown files and symbols answer 404.
        assertEquals(400, client.get("/api/codemap?level=class").status.value)
        assertEquals(404, client.get("/api/codemap/file?path=nope.kt").status.value)
        assertEquals(404, client.get("/api/codemap/impact?symbol=nope").status.value)
    }

    @Test
    fun `data text becomes a tree, JSON or YAML`() = testApplication {
        installRoutes(appServer(dataDir))
        val json = post("/api/codemap/data-tree", mapOf("text" to """{"a": [1, true]}"""))
        // The object's first child is the array a, whose two values are typed number and boolean.
        assertEquals(listOf("number", "boolean"), json["children"][0]["children"].toList().map { it["type"].asString() })
        val yaml = post("/api/codemap/data-tree", mapOf("text" to "name: demo\nport: 80\n"))
        assertEquals(listOf("name", "port"), yaml["children"].ids("key"))
        // The body is sent as raw JSON; the unclosed flow list in its text answers 400.
        assertEquals(400, client.post("/api/codemap/data-tree") { setBody("""{"text": "a: [1"}""") }.status.value)
    }
}
