/*
 * Drives the warning and live-problem HTTP routes in an in-process Ktor test application against a
 * temporary project folder. Files with planted issues are written and the folder is opened. A
 * sweep is then started and polled until it leaves the running state, and its findings are
 * compared as file:line:rule strings. The first test goes on to a live check and fix of unsaved
 * text, a sweep fix applied to disk and undone, and two refused fixes; the second checks live
 * syntax and catch findings and notebook cells linted together. Each test builds its own app on
 * its own data folder.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Warning sweeps, fixes and live problems, as `registerRoutes` joins them. */
class WarningRoutesTest {
    /**
     * JUnit gives each test a fresh empty directory for both: dataDir is handed to appServer as
     * the app's own storage, and folder is the project that gets opened.
     */
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    private val app = "package demo\n\nimport java.io.File\nimport java.util.UUID\n\nfun main() = println(UUID.randomUUID())\n"
    /**
     * Flattens each finding to "file:line:rule" so that lists compare as plain strings whatever
     * other fields a finding carries.
     */
    private fun rules(list: JsonNode) = list.toList().map { "${it["file"].asString()}:${it["line"].asInt()}:${it["rule"].asString()}" }

    @Test
    fun `a sweep finds planted issues, a live check reports one, its fix applies and undoes`() = testApplication {
        installRoutes(appServer(dataDir))
        mapOf(
            "src/App.kt" to app, "build.gradle.kts" to "plugins { kotlin(\"jvm\") }\n", "README.md" to "# Demo\n",
            "py/tool.py" to "import os\nimport sys\n\ntry:\n    print(sys.argv)\nexcept Exception:\n    pass\n",
            "web/main.ts" to "import { a, b } from './lib'\n// TODO: wire it\nconsole.log(a)\n",
        ).forEach { (path, text) -> folder.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) } }
        client.postJson("/api/open", mapOf("path" to folder.toString()))
        // The sweep is addressed by the id of the warnings session opened here.
        val id = client.postJson("/api/warnings/open", mapOf<String, Any>()).json()["id"].asString()
        var sweep = client.get("/api/warnings/sweep?id=$id").json()
        // The 50 ms delay runs after each poll while the state is still running; the loop has no
        // upper bound.
        while (sweep["state"].asString() == "running") sweep = client.get("/api/warnings/sweep?id=$id").json().also { delay(50) }
        // Sorted on both sides so that the order in which the sweep reports its findings does not
        // matter.
        assertEquals(
            listOf("py/tool.py:1:unused-import", "py/tool.py:6:empty-catch", "src/App.kt:3:unused-import", "web/main.ts:1:unused-import", "web/main.ts:2:todo"),
            rules(sweep["warnings"]).sorted(),
        )
        val live = client.postJson("/api/problems/live/check", mapOf("file" to "src/App.kt", "text" to app)).json()
        assertEquals(listOf("src/App.kt:3:unused-import"), rules(live["problems"]))
        // The problem is named as rule@line, and the fixed text comes back in the response for
        // comparison with the import line removed.
        val fixed = client.postJson("/api/problems/live/fix", mapOf("file" to "src/App.kt", "text" to app, "problem" to "unused-import@3")).json()
        assertEquals(app.replace("import java.io.File\n", ""), fixed["text"].asString())

        // The id of the App.kt warning is reused at the end to show that a stale fix is refused.
        val warning = sweep["warnings"].toList().first { it["file"].asString() == "src/App.kt" }["id"].asString()
        client.postJson("/api/warnings/fix", mapOf("warnings" to listOf(warning)))
        assertEquals(app.replace("import java.io.File\n", ""), Files.readString(folder.resolve("src/App.kt")))
        assertEquals(200, client.postJson("/api/warnings/undo", mapOf("path" to "src/App.kt")).status.value)
        assertEquals(app, Files.readString(folder.resolve("src/App.kt")))
        assertEquals(true, client.get("/api/warnings/history").json()[0]["undone"].asBoolean())
        // The partly used import in main.ts has no fix; a fix over a line changed since the sweep is refused.
        assertEquals(400, client.postJson("/api/warnings/fix", mapOf("warnings" to listOf(sweep["warnings"].toList().first { it["file"].asString() == "web/main.ts" }["id"].asString()))).status.value)
        Files.writeString(folder.resolve("src/App.kt"), "package demo\n\n" + app)
        assertEquals(409, client.postJson("/api/warnings/fix", mapOf("warnings" to listOf(warning))).status.value)
    }

    @Test
    fun `live checks read syntax errors and empty catches, notebook cells share their imports`() = testApplication {
        installRoutes(appServer(dataDir))
        val java = "class A {\n  void f() {\n    try { g(); } catch (Exception e) {}\n  }\n  int x = ;\n}\n"
        val problems = client.postJson("/api/problems/live/check", mapOf("file" to "A.java", "text" to java)).json()["problems"]
        assertEquals(listOf("A.java:3:empty-catch", "A.java:5:syntax-error"), rules(problems))
        val lint = client.postJson("/api/problems/notebook/lint", mapOf("cells" to listOf("import os\nimport re", "print(os.sep)"))).json()
        assertEquals(listOf("0:2:unused-import"), lint.toList().map { "${it["cell"].asInt()}:${it["line"].asInt()}:${it["rule"].asString()}" })
    }
}
