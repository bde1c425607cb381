/*
 * Builds a temporary folder of two make units with the real make and C compiler, then checks the
 * units, problems, metrics, stop and clear routes, the compiler output parser and the compiler
 * index. Builds run in the background, so the test polls with until instead of reading a result at
 * once.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The builder on a folder of two make units, one with a planted compile error; gcc and make run for real. */
class CompilerRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any = mapOf<String, Any>()): JsonNode =
        Json.mapper.readTree(client.post(path) { setBody(Json.write(body)) }.bodyAsText())

    private suspend fun ApplicationTestBuilder.unit(id: String): JsonNode = get("/api/compiler/units").first { it["id"].asString() == id }

    private suspend fun until(done: suspend () -> Boolean) {
        // Up to 600 polls 100 ms apart, about one minute.
        repeat(600) { if (done()) return; delay(100) }
        error("the build never finished")
    }

    @Test
    fun `list units, build one to see its problems and metrics, stop a build`() = testApplication {
        installRoutes(appServer(dataDir))
        // The root Makefile compiles main.c, which uses an undeclared name; slow/Makefile only
        // sleeps 60 s, so it can be stopped mid-build. Each parent directory is created before its
        // file is written.
        mapOf(
            "Makefile" to "main: main.c\n\tcc -o main main.c\n",
            "main.c" to "int main(void) {\n    return missing;\n}\n",
            "slow/Makefile" to "all:\n\tsleep 60\n",
        ).forEach { (path, text) -> Files.createDirectories(folder.resolve(path).parent); Files.writeString(folder.resolve(path), text) }
        post("/api/open", mapOf("path" to folder.toString()))
        // In this folder the two Makefiles give the units . and slow.
        assertEquals(listOf(".", "slow"), get("/api/compiler/units").toList().map { it["id"].asString() })

        post("/api/compiler/build", mapOf("units" to listOf(".")))
        until { unit(".")["state"].asString() != "running" }
        assertEquals("failed", unit(".")["state"].asString())
        val problem = get("/api/compiler/problems").single()
        assertEquals(listOf("main.c", "2", "12", "error"), listOf("file", "line", "column", "severity").map { problem[it].asString() })
        val build = problem["build"].asString()
        // The problem's build id is the one build recorded for the unit, whose single task ran
        // make -k and had one error on main.c.
        assertEquals(build, get("/api/compiler/metrics?unit=.")["builds"].single()["id"].asString())
        assertEquals("make -k", get("/api/compiler/metrics/build?unit=.&id=$build")["tasks"].single()["command"].asString())
        assertEquals(1, get("/api/compiler/metrics/task?unit=.&name=make&file=main.c")["runs"].single()["errors"].asInt())

        post("/api/compiler/build", mapOf("units" to listOf("slow")))
        // Stopping right after starting answers the unit's state as stopped.
        assertEquals("stopped", post("/api/compiler/units/slow/stop")["state"].asString())
        val slow = get("/api/compiler/metrics?unit=slow")["builds"].single()["id"].asString()
        // Waits until every task of the stopped build has an exit code before clearing.
        until { get("/api/compiler/metrics/build?unit=slow&id=$slow")["tasks"].none { it["exitCode"].isNull } }
        // Clearing with an empty units list answers both unit ids.
        assertEquals(listOf(".", "slow"), post("/api/compiler/clear", mapOf("units" to emptyList<String>())).toList().map { it.asString() })
    }

    @Test
    fun `a metrics request without a build id is refused, problem lines are read from each compiler's form, and the compiler index finds gcc`() = testApplication {
        installRoutes(appServer(dataDir))
        val refused = client.get("/api/compiler/metrics/build?unit=.")
        assertEquals(400, refused.status.value)
        assertEquals("Say which build to show.", Json.mapper.readTree(refused.bodyAsText())["message"].asString())

        // Go's file:line:column: message form reads as an error, with all four parts filled.
        val go = CompilerOutput.problem("./cmd/main.go:7:2: undefined: x")!!
        assertEquals(listOf("./cmd/main.go", "7", "2", "error", "undefined: x"), listOf(go.file, go.line, go.column, go.severity, go.message).map(Any?::toString))
        val javac = CompilerOutput.problem("src/A.java:3: warning: [deprecation] old")!!
        // javac's form has no column, so column is null, and the severity comes from the warning
        // word.
        assertEquals(listOf("warning", null), listOf(javac.severity, javac.column))
        // Notes and make's own failure line are not problems and give null.
        assertNull(CompilerOutput.problem("main.c:1:5: note: declared here"))
        assertNull(CompilerOutput.problem("make: *** [Makefile:2: main] Error 1"))

        assertTrue("gcc" in get("/api/compiler-index").first { it["id"].asString() == "gcc" }["version"].asString())
        assertEquals(0, post("/api/compiler-index/gcc/run")["exitCode"].asInt())
        assertEquals(409, client.delete("/api/compiler-index/gcc").status.value)
    }
}
