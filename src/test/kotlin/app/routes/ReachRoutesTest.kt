/*
 * Checks the reach, impact, diff and boundary routes on a shared sample project plus four extra
 * files: a Python route, a TypeScript client that calls that route and one path with no handler, a
 * Kotlin test, and a build file. openSample writes all of them, opens the folder and waits until
 * the index reports ready, so every test starts from a finished index. Expected ids are a file
 * path, '#', then a symbol path, with '#' sent as %23 in query strings.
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
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The sample folder plus a route, a client, a test and a build file. */
class ReachRoutesTest {
    @TempDir lateinit var dataDir: Path

    @TempDir lateinit var folder: Path

    /**
     * The fetch of /api/report matches the route in api/app.py, while /api/lost matches no route;
     * StoreTest gives the impact routes a test that calls Store.save.
     */
    private val extra = mapOf(
        "api/app.py" to "@app.get(\"/api/report\")\ndef report():\n    return build_report()\n",
        "web/client.ts" to "function loadReport() { return fetch(\"/api/report\"); }\nfunction lost() { return fetch(\"/api/lost\"); }\n",
        "src/StoreTest.kt" to "class StoreTest {\n    @Test\n    fun saves() { Store().save(\"y\") }\n}\n",
        "build.gradle.kts" to "plugins { kotlin(\"jvm\") version \"2.0.0\" }\n",
    )

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.openSample() {
        installRoutes(appServer(dataDir))
        (SampleProject.files + extra).forEach { (path, text) -> Files.createDirectories(folder.resolve(path).parent); Files.writeString(folder.resolve(path), text) }
        client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }
        // Polls every 100 ms for about five seconds in all; return leaves openSample from inside
        // the inline repeat, so the error line runs only if ready never arrives.
        repeat(50) { if (get("/api/status")["state"].asString() == "ready") return; delay(100) }
        error("the index never got ready")
    }

    private fun JsonNode.strings(field: String) = toList().map { it[field].asString() }

    @Test
    fun `reach judges every function from the entry points`() = testApplication {
        openSample()
        // Two functions in src/Main.kt are counted as reached.
        assertEquals(2, get("/api/reach/counts")["counts"].first { it["path"].asString() == "src/Main.kt" }["reached"].asInt())
        // main calls store.save, whose class the index only guesses.
        val check = get("/api/reach/file?path=src/Store.kt")["symbols"][1]
        // check, the second symbol of Store.kt, is only maybe reached from main, because the path
        // runs through store.save.
        assertEquals(listOf("maybe", "src/Main.kt#main"), listOf(check["reach"].asString(), check["entryId"].asString()))
        // via lists the path from the entry point: main first, then Store.save.
        assertEquals(listOf("src/Main.kt#main", "src/Store.kt#Store.save"), check["via"].strings("id"))
        assertEquals("only called from code that no entry point reaches", get("/api/reach/symbol?id=java/Billing.java%23Tax.rate")["reason"].asString())
    }

    @Test
    fun `a symbol's impact reaches its callers, jobs, tests and routes`() = testApplication {
        openSample()
        val check = get("/api/impact/symbol?id=src/Store.kt%23Store.check")
        // Callers are transitive: save calls check, and both main and the test call save.
        assertEquals(listOf("src/Store.kt#Store.save", "src/Main.kt#main", "src/StoreTest.kt#StoreTest.saves"), check["callers"].strings("id"))
        assertEquals(listOf("src/Main.kt#main", "src/StoreTest.kt#StoreTest.saves"), check["jobs"].strings("id") + check["tests"].strings("id"))
        // build_report is reached from the route handler report across a file boundary, so
        // viaBoundary is true.
        val route = get("/api/impact/symbol?id=py/report.py%23build_report")["routes"].single()
        assertEquals(listOf("api/app.py#report", "true"), listOf(route["id"].asString(), route["viaBoundary"].asString()))
    }

    @Test
    fun `a range's changed functions seed the impact, whitespace only is folded`() = testApplication {
        openSample()
        // Commits the opened folder as the base; each command string is split on spaces, so no
        // argument may contain a space.
        for (args in listOf("init -q", "add .", "-c user.name=t -c user.email=t@t commit -qm start")) ProcessBuilder(listOf("git", "-C", "$folder") + args.split(" ")).start().waitFor()
        // The changed line sits inside save, so save becomes the seed.
        Files.writeString(folder.resolve("src/Store.kt"), SampleProject.files.getValue("src/Store.kt").replace("check(value)", "check(value.trim())"))
        // Only adds a space inside web/client.ts, which the range is expected to fold as
        // formatting.
        Files.writeString(folder.resolve("web/client.ts"), extra.getValue("web/client.ts").replace("{ return", "{  return"))
        client.post("/api/rescan")
        val range = get("/api/impact/range?base=HEAD")
        assertEquals(listOf("src/Store.kt#Store.save"), range["impact"]["seeds"].strings("id"))
        assertEquals(listOf("code", "formatting"), range["files"].strings("kind"))
    }

    @Test
    fun `a diff's changed functions and their callers`() = testApplication {
        openSample()
        val store = SampleProject.files.getValue("src/Store.kt")
        // Hunk headers alone, and a plain git diff whose context lines (in save) are not changed.
        val git = "diff --git a/src/Store.kt b/src/Store.kt\n--- a/src/Store.kt\n+++ b/src/Store.kt\n@@ -5,5 +5,5 @@\n         check(value)\n     }\n \n" +
            "-    private fun check(value: String) = value.isNotEmpty()\n+    private fun check(value: String) = value.isNotBlank()\n }\n"
        for (edits in listOf("@@ -8 +8 @@\n", git)) {
            val body = mapOf("path" to "src/Store.kt", "head" to store.replace("isNotEmpty", "isNotBlank"), "edits" to edits)
            val analysis = Json.mapper.readTree(client.post("/api/diff/analyze") { setBody(Json.write(body)) }.bodyAsText())
            // Only check changed and save is its caller, so the context lines in save do not count
            // as changes.
            assertEquals(listOf("src/Store.kt#Store.check", "src/Store.kt#Store.save"), analysis["changed"].strings("nodeId") + analysis["callers"].strings("nodeId"))
        }
    }

    @Test
    fun `boundaries at a line - calls across folders, requests to routes or to none`() = testApplication {
        openSample()
        assertEquals("module", get("/api/boundary/at?path=api/app.py&line=3")["crossings"][0]["kind"].asString())
        assertEquals("api/app.py", get("/api/boundary/at?path=web/client.ts&line=1")["crossings"][0]["file"].asString())
        // A request whose path no route serves is reported as a gap keyed by that path.
        assertEquals("/api/lost", get("/api/boundary/at?path=web/client.ts&line=2")["gaps"].single()["key"].asString())
    }
}
