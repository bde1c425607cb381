package app.routes

import com.altatix.client.Json
import io.ktor.client.HttpClient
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
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The C/C++ routes on a small project, with the real gcc and clang, as the running server registers them. */
class CppApiRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    private suspend fun HttpResponse.json(): JsonNode = Json.mapper.readTree(bodyAsText())

    private suspend fun HttpClient.postJson(path: String, body: Any): HttpResponse = post(path) { setBody(Json.write(body)) }

    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).directory(folder.toFile()).redirectErrorStream(true).start()
        return process.inputStream.readAllBytes().decodeToString().also { process.waitFor() }
    }

    /** Opens a project whose build folder holds a compilation database giving main.cpp -DFACTOR=3. */
    private suspend fun ApplicationTestBuilder.open() {
        installRoutes(appServer(dataDir))
        Files.writeString(folder.resolve("main.cpp"), "#include <vector>\n#define SCALE(x) ((x) * FACTOR)\nint scaled() { std::vector<int> v{1}; return SCALE(v[0]); }\n")
        Files.createDirectories(folder.resolve("build"))
        val entry = mapOf("directory" to folder.toString(), "file" to "main.cpp", "command" to "c++ '-DFACTOR=3' -c main.cpp -o build/main.cpp.o")
        Files.writeString(folder.resolve("build/compile_commands.json"), Json.write(listOf(entry)))
        assertEquals(200, client.postJson("/api/open", mapOf("path" to folder.toString())).status.value)
    }

    @Test
    fun `choose a build folder, and one outside the project is refused`() = testApplication {
        open()
        Files.createDirectories(folder.resolve("out/debug"))
        Files.writeString(folder.resolve("out/debug/CMakeCache.txt"), "")
        val before = client.get("/api/cpp/config").json()
        assertEquals("build", before["selectedBuildDir"].asString())
        assertEquals(listOf("build", "out/debug"), before["buildDirs"].toList().map { it["path"].asString() })
        val after = client.postJson("/api/cpp/config", mapOf("buildDir" to "out/debug")).json()
        assertEquals("out/debug", after["configuredBuildDir"].asString())
        assertEquals(listOf(false, true), after["buildDirs"].toList().map { it["selected"].asBoolean() })
        val refused = client.postJson("/api/cpp/config", mapOf("buildDir" to "../elsewhere"))
        assertEquals(400, refused.status.value)
        assertEquals("Build directory must be inside the project.", refused.json()["message"].asString())
    }

    @Test
    fun `a program with a leak, built and run with AddressSanitizer, gives a report the parser reads again`() = testApplication {
        open()
        Files.writeString(folder.resolve("leak.cpp"), "#include <cstdlib>\nint* make() { return (int*) malloc(40); }\nint main() { int* p = make(); p[0] = 1; p = nullptr; return 0; }\n")
        val run = client.postJson("/api/cpp/sanitizer/run", mapOf("sanitizer" to "address", "target" to "leak.cpp")).json()
        assertTrue(run["exitCode"].asInt() != 0, run["output"].asString())
        val parsed = client.postJson("/api/cpp/sanitizer/parse", mapOf("output" to run["output"].asString())).json()
        for (report in listOf(run["reports"][0], parsed[0])) {
            assertEquals("LeakSanitizer", report["tool"].asString())
            val leak = report["groups"][0]
            assertEquals("leak", leak["role"].asString())
            val own = leak["frames"].first { !it["system"].asBoolean() }
            assertEquals("make()" to 2, own["function"].asString() to own["line"].asInt())
        }
    }

    @Test
    fun `a template error from gcc and from clang is distilled to the user's line`() = testApplication {
        open()
        Files.writeString(folder.resolve("t.cpp"), "#include <algorithm>\n#include <list>\nvoid f(std::list<int>& l) {\n    std::sort(l.begin(), l.end());\n}\n")
        for (compiler in listOf("g++", "clang++")) {
            val output = run(compiler, "-c", "t.cpp", "-o", "/dev/null")
            val first = client.postJson("/api/cpp/template-errors", mapOf("output" to output)).json()[0]
            assertEquals("t.cpp" to 4, first["path"].asString() to first["line"].asInt(), compiler)
            assertTrue(first["hiddenLibraryFrames"].asInt() > 0 && first["reason"].asString().isNotBlank(), compiler)
            assertTrue(first["notes"].all { it["library"].asBoolean() }, compiler)
        }
    }

    @Test
    fun `expand a macro with the file's flags, and read the compile-time profile clang wrote`() = testApplication {
        open()
        val expanded = client.postJson("/api/cpp/expand-macro", mapOf("file" to "main.cpp", "line" to 3)).json()
        assertEquals("int scaled() { std::vector<int> v{1}; return ((v[0]) * 3); }", expanded["expanded"].asString())
        assertEquals("c++", expanded["compiler"].asString())
        run("clang++", "-DFACTOR=3", "-ftime-trace", "-c", "main.cpp", "-o", "build/main.cpp.o")
        val profile = client.get("/api/cpp/compile-profile").json()
        assertEquals("build" to 1, profile["buildDir"].asString() to profile["traceCount"].asInt())
        assertEquals("main.cpp", profile["units"][0]["file"].asString())
        assertTrue(profile["headers"].any { it["path"].asString().endsWith("/vector") })
        assertTrue(profile["templates"].size() > 0 && profile["totalMs"].asDouble() > 0)
    }
}
