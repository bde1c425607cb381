/*
 * Exercises the README check, diagram fix, document load, parse and preview, and the Python page,
 * package and package-info routes against one sample folder. Every test first calls openSample. It
 * installs the routes on a server whose data lives in its own temp folder, writes the sample
 * project plus the extra files, opens the folder and waits until the index reports ready. Later
 * requests can then use paths relative to that folder and names taken from its code. Bodies go out
 * as JSON through the post helper, and answers are read with json().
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
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** README checks, documents and the Python pages on the sample folder, as `registerRoutes` joins them. */
class DocsRoutesTest {
    /**
     * Server data and the opened project use separate temp folders, so the server's own files
     * never show up as project files.
     */
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    /**
     * Each entry feeds a Python assertion: a declared requirement, the metadata of an installed
     * copy of that package, a Flask route, and a package with an empty __init__.py and one module.
     */
    private val extra = mapOf(
        "requirements.txt" to "requests>=2.0\n",
        ".venv/lib/python3.11/site-packages/requests-2.31.0.dist-info/METADATA" to "Name: requests\nVersion: 2.31.0\nSummary: HTTP\n\nbody",
        "py/web.py" to "from flask import Flask\napp = Flask(__name__)\n\n@app.route(\"/reports\", methods=[\"GET\", \"POST\"])\ndef reports():\n    return 'ok'\n",
        "src/app/__init__.py" to "", "src/app/models.py" to "import os\nclass User:\n    pass\ndef load():\n    pass\n",
    )
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any) = client.post(path) { setBody(Json.write(body)) }

    private suspend fun ApplicationTestBuilder.openSample() {
        installRoutes(appServer(dataDir))
        SampleProject.writeTo(folder)
        // Parent folders are created first because several paths are nested, such as the .venv
        // metadata path.
        extra.forEach { (path, text) -> folder.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) } }
        post("/api/open", mapOf("path" to folder.toString()))
        // Polls up to 50 times with 100 ms pauses, about five seconds in all. Because repeat is
        // inline, the return leaves openSample as soon as the state is ready.
        repeat(50) { if (client.get("/api/status").json()["state"].asString() == "ready") return; delay(100) }
        error("the index never got ready")
    }

    @Test
    fun `README verify flags a missing path, file and symbol and the diagram takes the code's names`() = testApplication {
        openSample()
        val readme = "See `src/Main.kt`, [docs](docs/guide.md) and `Store.save()`.\nAlso `Setup.kt` and `Store.load()`.\n```\n`not/checked`\n```"
        val check = post("/api/codemap/readme/verify", mapOf("markdown" to readme)).json()
        assertEquals(5, check["checked"].asInt())
        // Only the missing claims are reported, in markdown order, each as kind, claim and 1-based
        // line.
        assertEquals(listOf("path:docs/guide.md:1", "file:Setup.kt:2", "symbol:Store.load():2"),
            check["findings"].toList().map { "${it["kind"].asString()}:${it["claim"].asString()}:${it["line"].asInt()}" })
        // "Stor" is corrected to the known name Store and Report is kept. Zzzzzz matches nothing,
        // so it stays as written and is listed as unknown.
        val fixed = post("/api/codemap/readme/fix-diagram", mapOf("diagram" to "graph TD\n  Stor --> Report\n  Report --> Zzzzzz")).json()
        assertEquals("graph TD\n  Store --> Report\n  Report --> Zzzzzz", fixed["diagram"].asString())
        assertEquals(listOf("Zzzzzz"), fixed["unknown"].toList().map { it.asString() })
    }

    @Test
    fun `a document is loaded from the folder, parsed and previewed, and an unknown kind is refused`() = testApplication {
        openSample()
        val file = client.get("/api/document/file?path=README.md").json()
        assertEquals("text/markdown", file["mimeType"].asString())
        // The file answer is posted back as is, so parse and preview accept the same fields the
        // file route returns.
        val parsed = post("/api/document/parse", file).json()
        assertEquals("Demo", parsed["title"].asString())
        assertEquals("<h1>Demo</h1>", post("/api/document/preview", file).json()["html"].asString().lines().first())
        // An unsupported extension is refused with 415, even though the data is empty.
        assertEquals(415, post("/api/document/parse", mapOf("name" to "a.bin", "data" to "")).status.value)
        // A path that climbs out of the folder is answered as not found.
        assertEquals(404, client.get("/api/document/file?path=../x.md").status.value)
    }

    @Test
    fun `Python page, package structure and the PyPI stand-in`() = testApplication {
        openSample()
        val page = client.get("/api/python/page?file=py/web.py&line=6").json()
        assertEquals(listOf("/reports", "reports", "GET,POST"), listOf(page["path"].asString(), page["function"].asString(), page["methods"].joinToString(",") { it.asString() }))
        val structure = post("/api/structure/python/package", mapOf("name" to "app")).json()
        // The package itself, from __init__.py, comes before app.models.
        assertEquals(listOf("app", "app.models"), structure["modules"].toList().map { it["name"].asString() })
        // Module 1 is app.models, with User as its first class, load as its first function and os
        // as its first import.
        assertEquals(listOf("User", "load", "os"), structure["modules"][1].let { listOf(it["classes"][0], it["functions"][0], it["imports"][0]).map(JsonNode::asString) })
        // The capitalized name still finds the lowercase package. declared comes from
        // requirements.txt and installedVersion from the METADATA Version line.
        val pypi = client.get("/api/structure/python/pypi?name=Requests").json()["package"]
        assertEquals(listOf("requests>=2.0", "2.31.0"), listOf(pypi["declared"].asString(), pypi["installedVersion"].asString()))
        // A package that is neither declared nor installed gives a null package.
        assertEquals(true, client.get("/api/structure/python/pypi?name=numpy").json()["package"].isNull)
        // Leaving out name is refused with 400.
        assertEquals(400, client.get("/api/structure/python/pypi").status.value)
    }
}
