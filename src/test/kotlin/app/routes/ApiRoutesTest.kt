package app.routes

import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter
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

/** The index API on a folder opened through `/api/open`, as the running server registers it. */
class ApiRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    private suspend fun HttpClient.getJson(path: String): JsonNode = get(path).json()

    /** Opens the sample folder and waits for the index to be ready. */
    private suspend fun ApplicationTestBuilder.openSample() {
        installRoutes(appServer(dataDir))
        SampleProject.writeTo(folder)
        assertEquals(200, client.postJson("/api/open", mapOf("path" to folder.toString())).status.value)
        repeat(50) {
            if (client.getJson("/api/status")["state"].asString() == "ready") return
            delay(100)
        }
        error("the index never got ready")
    }

    @Test
    fun `open a folder, see it ready, and rescan picks up an edited file`() = testApplication {
        openSample()
        val status = client.getJson("/api/status")
        assertEquals(folder.toString(), status["root"].asString())
        val before = client.getJson("/api/graph")["functions"].asInt()
        Files.writeString(folder.resolve("web/more.js"), "function extra() { return 1; }\n")
        val after = client.post("/api/rescan").json()
        assertEquals(before + 1, after["functions"].asInt())
        assertEquals(400, client.postJson("/api/open", mapOf("path" to " ")).status.value)

        // The hold on the folder, and its release by the token kept beside the index.
        val owner = AppPaths.workspaceIndexPath(dataDir, folder).resolveSibling("owner.json")
        val token = Json.mapper.readTree(Files.readString(owner))["token"].asString()
        assertEquals(403, client.post("/api/workspace/release") { header("X-Wtfcode-Release", "nope") }.status.value)
        assertTrue(Files.exists(owner))
        assertTrue(client.post("/api/workspace/release") { header("X-Wtfcode-Release", token) }.json()["released"].asBoolean())
        assertTrue(Files.notExists(owner))
    }

    @Test
    fun `the call graph answers counts, functions, nodes, chains and neighbourhoods`() = testApplication {
        openSample()
        assertEquals(2, client.getJson("/api/graph/counts")["src/Main.kt"].asInt())
        val functions = client.getJson("/api/graph/functions?prefix=/src/&q=sa")
        assertEquals(listOf("src/Store.kt#Store.save"), functions.toList().map { it["id"].asString() })
        assertEquals(1, client.getJson("/api/graph/functions?file=src/Main.kt&limit=1").size())
        val nodes = client.getJson("/api/graph/nodes?ids=src/Main.kt%23main,,nope")
        assertEquals(listOf("main()"), nodes.toList().map { it["label"].asString() })
        assertEquals(404, client.get("/api/graph/around?id=nope").status.value)
        val around = client.getJson("/api/graph/around?id=src/Store.kt%23Store.save")
        assertEquals(setOf("src/Store.kt#Store.save", "src/Main.kt#main", "src/Store.kt#Store.check"), around["nodes"].toList().toList().map { it["id"].asString() }.toSet())
        val callers = client.getJson("/api/graph/call-chain?id=src/Store.kt%23Store.check&direction=callers&depth=1")
        assertEquals(setOf("src/Store.kt#Store.check", "src/Store.kt#Store.save"), callers["nodes"].toList().toList().map { it["id"].asString() }.toSet())
        val all = client.getJson("/api/graph/call-chain?id=src/Store.kt%23Store.check&direction=callers&depth=all")
        assertEquals(3, all["nodes"].size())
        val atLine = client.getJson("/api/graph/call-chain?file=src/Main.kt&line=5&direction=callees&depth=1")
        assertEquals("src/Main.kt#greet", atLine["focus"].asString())
        val near = client.getJson("/api/graph/neighbourhood?id=src/Main.kt%23main&limit=2")
        assertEquals(2, near["nodes"].size())
    }

    @Test
    fun `files are listed, read, served raw with ranges, and projects are kept`() = testApplication {
        openSample()
        assertTrue(client.getJson("/api/tree")["files"].toList().map { it.asString() }.contains("go/server.go"))
        assertTrue(client.get("/api/file?path=src/Store.kt").bodyAsText().startsWith("package demo"))
        assertEquals(404, client.get("/api/file?path=../outside.txt").status.value)
        val raw = client.get("/raw/web/app.js")
        assertEquals("text/javascript; charset=utf-8", raw.headers["Content-Type"])
        assertEquals("sandbox", raw.headers["Content-Security-Policy"])
        val range = client.get("/raw/README.md") { header("Range", "bytes=0-5") }
        assertEquals(206, range.status.value)
        assertEquals("# Demo", range.bodyAsText())
        assertEquals(2, client.getJson("/api/files/kinds")["kinds"]["kotlin"].asInt())
        assertTrue(client.getJson("/api/dirs?path=${folder.toString().encodeURLParameter()}")["dirs"].toList().toList().map { it["name"].asString() }.containsAll(listOf("src", "web")))

        assertEquals(listOf(folder.toString()), client.getJson("/api/projects").toList().map { it["path"].asString() })
        val created = client.postJson("/api/new-project", mapOf("parent" to folder.toString(), "name" to "fresh")).json()
        assertTrue(Files.isDirectory(Path.of(created["path"].asString())))
        assertEquals(409, client.postJson("/api/new-project", mapOf("parent" to folder.toString(), "name" to "fresh")).status.value)
        val forgotten = client.postJson("/api/projects/forget", mapOf("path" to folder.toString(), "deleteIndex" to true)).json()
        assertEquals(0, forgotten.size())
    }

    @Test
    fun `search and code spans answer from the index, also at a revision`() = testApplication {
        openSample()
        val hits = client.getJson("/api/search?q=render&limit=3")["hits"]
        assertEquals("render", hits[0]["symbol"].asString())
        assertEquals(400, client.get("/api/search?q=").status.value)
        val span = client.getJson("/api/code?id=go/server.go%23Run")
        assertEquals("func Run() { (&Server{}).Serve() }", span["code"].asString())
        assertEquals("type Server struct{}", client.getJson("/api/code?file=go/server.go&start=3")["code"].asString())
        assertEquals(404, client.get("/api/code?id=nope").status.value)
        assertEquals(400, client.get("/api/code").status.value)
        assertEquals(404, client.get("/api/code?id=go/server.go%23Run&rev=no-such-rev").status.value)
    }

    @Test
    fun `symbols resolve, trace, find a log line's code, and navigate`() = testApplication {
        openSample()
        assertEquals(listOf("Store"), client.getJson("/api/symbols?q=stor&kinds=class").toList().map { it["name"].asString() })
        val resolved = client.postJson("/api/symbols/resolve", mapOf("names" to listOf("save"), "near" to "src/Main.kt")).json()
        assertEquals("src/Store.kt", resolved["save"][0]["file"].asString())
        val traced = client.postJson("/api/symbols/trace", mapOf("tokens" to listOf("header"))).json()
        assertEquals("py/report.py#Report.header", traced[0]["symbols"][0]["id"].asString())
        val occurrences = client.postJson("/api/symbols/trace/occurrences", mapOf("query" to "saves values")).json()
        assertEquals("README.md", occurrences[0]["file"].asString())
        val origin = client.postJson("/api/origin", mapOf("line" to "12:01 Hello, Ada and welcome")).json()
        assertEquals(listOf("src/Main.kt", "10", "src/Main.kt#greet"), listOf(origin[0]["file"].asString(), origin[0]["line"].asString(), origin[0]["symbol"].asString()))

        assertEquals(listOf("java/Billing.java"), client.getJson("/api/definition?name=fee").toList().map { it["file"].asString() })
        assertEquals(listOf("main", "greet"), client.getJson("/api/outline?file=src/Main.kt").toList().map { it["name"].asString() })
        assertEquals(0, client.getJson("/api/outline?file=lib:kotlin.collections").size())
        assertEquals(listOf("save", "check"), client.getJson("/api/class?id=src/Store.kt%23Store")["members"].toList().toList().map { it["name"].asString() })
        assertEquals(404, client.get("/api/class?id=nope").status.value)
        val references = client.getJson("/api/references?symbol=src/Store.kt%23Store.save")["references"]
        assertEquals(listOf("src/Main.kt" to "call"), references.filter { it["kind"].asString() == "call" }.map { it["file"].asString() to it["kind"].asString() })
        assertEquals(404, client.get("/api/references?symbol=nope").status.value)
        val usages = client.getJson("/api/usages/file?path=src/Main.kt")
        assertEquals(setOf("src/Store.kt#Store", "src/Store.kt#Store.save"), usages["uses"].toList().toList().map { it["to"].asString() }.toSet())
        val folderUsages = client.getJson("/api/usages/file?path=src&folder=true")
        assertEquals(0, folderUsages["uses"].size())
        val parsed = client.postJson("/api/parse", mapOf("language" to "python", "source" to "def f():\n  g()\n")).json()
        assertTrue(parsed["tree"].asString().startsWith("(module (function_definition"))
        assertEquals("f", parsed["outline"][0]["name"].asString())
        assertEquals(400, client.postJson("/api/parse", mapOf("language" to "cobol", "source" to "")).status.value)
    }
}
