/*
 * Checks rename, plan apply and undo, the streamed rename, and text search on a small
 * mixed-language shop folder written fresh for each test. A rename is planned first and read back
 * as a list of per-file edits, and it is applied only by a separate call; applying returns a
 * change set that can be undone. Waiting for the index to report ready before any rename keeps
 * symbol lookup from racing the scan.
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
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Renames, replaces and text search on a folder of Kotlin, Python and TypeScript. */
class RefactorRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    /**
     * computeTotal appears as a definition, as a call, and in prose in README.md and a Python
     * comment, while cartTotal only shares part of the name.
     */
    private val files = mapOf(
        "build.gradle.kts" to "plugins { kotlin(\"jvm\") version \"2.0.0\" }",
        "README.md" to "# Shop\nPrices add up in computeTotal.",
        "src/Pricing.kt" to "fun computeTotal(prices: List<Int>): Int = prices.sum()",
        "src/Checkout.kt" to "fun checkout(): Int {\n    return computeTotal(listOf(1, 2))\n}",
        "tools/report.py" to "# Sums from computeTotal\ndef report(total):\n    return f\"total: {total}\"",
        "web/cart.ts" to "export function cartTotal(p: number[]) { return p.length; }",
    )

    /**
     * Every body is sent as JSON; the default empty map gives routes that need no arguments a
     * valid object.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any = emptyMap<String, Any>()) = client.post(path) { setBody(Json.write(body)) }

    private fun text(path: String) = Files.readString(folder.resolve(path))

    private suspend fun ApplicationTestBuilder.openShop() {
        installRoutes(appServer(dataDir))
        files.forEach { (path, text) -> Files.createDirectories(folder.resolve(path).parent); Files.writeString(folder.resolve(path), text) }
        post("/api/open", mapOf("path" to folder.toString()))
        // return exits openShop from the inline repeat; otherwise about five seconds pass before
        // the error.
        repeat(50) { if (client.get("/api/status").json()["state"].asString() == "ready") return; delay(100) }
        error("the index never got ready")
    }

    private suspend fun ApplicationTestBuilder.renamePlan(): JsonNode {
        val symbol = post("/api/refactor/rename/prepare", mapOf("file" to "src/Checkout.kt", "line" to 2, "column" to 12)).json()["symbol"]["id"].asString()
        return post("/api/refactor/rename", mapOf("symbol" to symbol, "newName" to "sumPrices")).json()
    }

    @Test
    fun `rename a function across files, see the plan, apply, undo, text search`() = testApplication {
        openShop()
        val plan = client.get("/api/refactor/plans/${renamePlan()["id"].asString()}").json()
        val kinds = plan["edits"].toList().associate { it["file"].asString() to it["kind"].asString() }
        // Text mentions are planned too, and cart.ts is left out.
        assertEquals(mapOf("src/Pricing.kt" to "definition", "src/Checkout.kt" to "call", "README.md" to "text", "tools/report.py" to "text"), kinds)
        // Planning alone writes nothing to disk.
        assertTrue("computeTotal" in text("src/Pricing.kt"))
        val set = post("/api/refactor/plans/${plan["id"].asString()}/apply").json()
        assertTrue("sumPrices(listOf" in text("src/Checkout.kt") && "fun sumPrices(" in text("src/Pricing.kt"))
        assertEquals(200, post("/api/refactor/sets/${set["id"].asString()}/undo").status.value)
        // Undo restores the file's exact text.
        assertEquals(files["src/Checkout.kt"], text("src/Checkout.kt"))
        val found = post("/api/search/text", mapOf("query" to "TOTAL", "wholeWord" to true)).json()["matches"]
        // Whole words, any case.
        assertEquals(listOf(2, 3, 3), found.toList().map { it["line"].asInt() })
        assertEquals(setOf("tools/report.py"), found.toList().map { it["file"].asString() }.toSet())
    }

    @Test
    fun `the rename streams its plan, and a plan over a file changed since is refused`() = testApplication {
        openShop()
        val symbol = "src/Pricing.kt#computeTotal"
        val events = post("/api/refactor/rename/stream", mapOf("symbol" to symbol, "newName" to "sumPrices")).bodyAsText()
        // The stream opens with a plan event, and its last plan event carries the plan object with
        // an id.
        assertTrue(events.startsWith("event: plan") && "\"plan\":{\"id\"" in events.substringAfterLast("event: plan"))
        val plan = renamePlan()["id"].asString()
        // Changing a file that the plan edits after planning makes apply answer 409.
        Files.writeString(folder.resolve("README.md"), "changed\n")
        assertEquals(409, post("/api/refactor/plans/$plan/apply").status.value)
        // A blank new name is refused with 400.
        assertEquals(400, post("/api/refactor/rename", mapOf("symbol" to symbol, "newName" to " ")).status.value)
    }
}
