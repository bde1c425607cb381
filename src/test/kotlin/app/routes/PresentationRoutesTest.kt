/*
 * Builds a two-commit git repository in the temp folder and checks the change-page routes for the
 * range HEAD~1..HEAD: the JSON bundle, the rendered page and the export to a single HTML file. The
 * first commit adds cart.py, and the second changes one of its lines and adds a small binary file,
 * which the export is expected to skip.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The change page of a git range: its bundle, the page and its export. */
class PresentationRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    private fun git(vararg args: String) {
        // Identity comes from -c, and stderr is merged into stdout and drained, so git cannot
        // stall on a full pipe before waitFor returns.
        val process = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@e") + args).directory(folder.toFile()).redirectErrorStream(true).start()
        process.inputStream.readAllBytes()
        assertEquals(0, process.waitFor())
    }

    @Test
    fun `a git range becomes a change page and exports to one HTML file`() = testApplication {
        installRoutes(appServer(dataDir))
        // Before any folder is opened, the route answers 409.
        assertEquals(409, client.get("/api/codereview/presentation?base=HEAD~1&head=HEAD").status.value)
        git("init", "-q")
        Files.writeString(folder.resolve("cart.py"), "def total(items):\n    return 0\n")
        git("add", "-A"); git("commit", "-qm", "cart")
        Files.writeString(folder.resolve("cart.py"), "def total(items):\n    return sum(items)\n")
        Files.write(folder.resolve("logo.png"), byteArrayOf(0, 1, 2, 0))
        git("add", "-A"); git("commit", "-qm", "sum")
        client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }

        val bundle = Json.mapper.readTree(client.get("/api/codereview/presentation?base=HEAD~1&head=HEAD").bodyAsText())
        val cart = bundle["files"].first { it["path"].asString() == "cart.py" }
        // The diff holds only the changed lines: one removed and one added.
        assertEquals("    return 0\n", cart["diff"]["base"].asString())
        assertEquals("    return sum(items)\n", cart["diff"]["head"].asString())
        assertContains(client.get("/api/codereview/presentation/page?base=HEAD~1&head=HEAD").bodyAsText(), "return sum(items)")

        val export = Json.mapper.readTree(client.post("/api/codereview/presentation/export") { setBody(Json.write(mapOf("base" to "HEAD~1", "head" to "HEAD"))) }.bodyAsText())
        assertEquals(1, export["fileCount"].asInt())
        // cart.py is counted and logo.png, which holds NUL bytes, is skipped; changedLines 2 is
        // the one removed line plus the one added line.
        assertEquals(1, export["skippedFiles"].asInt())
        assertEquals(2, export["changedLines"].asInt())
        val page = Path.of(export["path"].asString())
        assertContains(Files.readString(page), "presentation-bundle".let { "\"bundle\"" })
        Files.delete(page)
        // A base that is not a git revision answers 400.
        assertEquals(400, client.get("/api/codereview/presentation?base=nope&head=HEAD").status.value)
    }
}
