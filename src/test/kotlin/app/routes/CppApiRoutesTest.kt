/*
 * Checks the C and C++ routes on a small project with the real gcc and clang: build-folder choice,
 * sanitizer reports, template error summaries, macro expansion and compile time traces. open()
 * installs the routes, writes main.cpp and a compilation database under build, and opens the
 * folder, so every test starts with build as its only configured build folder. The macro in
 * main.cpp uses FACTOR, which only the database's -DFACTOR=3 flag defines, so expansion must use
 * the file's recorded flags.
 */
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

/** The C/C++ routes as the server registers them, on a small project, with the real gcc and clang. */
class CppApiRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    private fun run(vararg command: String): String {
        // Runs in the project folder with stderr merged into stdout; all output is read before
        // waitFor so a full pipe cannot stall the process, and the output is returned whatever the
        // exit code.
        val process = ProcessBuilder(*command).directory(folder.toFile()).redirectErrorStream(true).start()
        return process.inputStream.readAllBytes().decodeToString().also { process.waitFor() }
    }

    /** A project whose build folder's compilation database gives main.cpp -DFACTOR=3. */
    private suspend fun ApplicationTestBuilder.open() {
        installRoutes(appServer(dataDir))
        Files.writeString(folder.resolve("main.cpp"), "#include <vector>\n#define SCALE(x) ((x) * FACTOR)\nint scaled() { std::vector<int> v{1}; return SCALE(v[0]); }\n")
        Files.createDirectories(folder.resolve("build"))
        val entry = mapOf("directory" to folder.toString(), "file" to "main.cpp", "command" to "c++ '-DFACTOR=3' -c main.cpp -o build/main.cpp.o")
        Files.writeString(folder.resolve("build/compile_commands.json"), Json.write(listOf(entry)))
        assertEquals(200, client.postJson("/api/open", mapOf("path" to folder.toString())).status.value)
    }

    @Test
    fun `choose a build folder, not one outside the project`() = testApplication {
        open()
        // An empty CMakeCache.txt makes out/debug a second candidate; before any choice, build
        // stays selected.
        Files.writeString(Files.createDirectories(folder.resolve("out/debug")).resolve("CMakeCache.txt"), "")
        val before = client.get("/api/cpp/config").json()
        assertEquals(listOf("build" to true, "out/debug" to false), before["buildDirs"].toList().map { it["path"].asString() to it["selected"].asBoolean() })
        val after = client.postJson("/api/cpp/config", mapOf("buildDir" to "out/debug")).json()
        assertEquals("out/debug" to "out/debug", after["configuredBuildDir"].asString() to after["selectedBuildDir"].asString())
        // A path leading out of the project answers 400 with a message.
        val refused = client.postJson("/api/cpp/config", mapOf("buildDir" to "../elsewhere"))
        assertEquals(400 to "Build directory must be inside the project.", refused.status.value to refused.json()["message"].asString())
    }

    @Test
    fun `an ASan leak from a run and from text, TSan and UBSan text`() = testApplication {
        open()
        // The array from make() is never freed, so the address sanitizer reports a leak.
        Files.writeString(folder.resolve("leak.cpp"), "int* make() { return new int[9]; }\nint main() { make(); }\n")
        val run = client.postJson("/api/cpp/sanitizer/run", mapOf("sanitizer" to "address", "target" to "leak.cpp")).json()
        val parsed = client.postJson("/api/cpp/sanitizer/parse", mapOf("output" to run["output"].asString())).json()
        // Parsing the run's raw output gives exactly the reports the run returned.
        assertEquals(run["reports"], parsed)
        val leak = parsed[0]["groups"][0]
        assertEquals("LeakSanitizer" to "leak", parsed[0]["tool"].asString() to leak["role"].asString())
        val own = leak["frames"].first { !it["system"].asBoolean() }
        assertEquals("make()" to 1, own["function"].asString() to own["line"].asInt())
        // Three reports in one text: an address sanitizer use-after-free, a thread sanitizer race
        // and an undefined-behaviour overflow, which the parser answers in that order for the
        // destructuring below.
        val text = "==1==ERROR: AddressSanitizer: heap-use-after-free on address 0x60\nREAD of size 4 at 0x60 thread T0:\n    #0 main /u.cpp:4:3\n" +
            "freed by thread T0 here:\n    #0 free\npreviously allocated by thread T0 here:\n    #0 malloc\n" +
            "WARNING: ThreadSanitizer: data race\n  Write of size 4 at 0x7b by thread T2 (mutexes: write M0):\n    #0 f() /r.cpp:3:5 (r+0x12)\n" +
            "  Previous read of size 4 at 0x7b by main thread:\n    #0 main /r.cpp:9:3 (r+0x13)\nSUMMARY: ThreadSanitizer: data race /r.cpp:3:5 in f()\n" +
            "/s.cpp:4:12: runtime error: signed integer overflow: 9 + 1\n"
        val (freed, race, overflow) = client.postJson("/api/cpp/sanitizer/parse", mapOf("output" to text)).json().toList()
        // Each section header becomes a group: the access, where the memory was freed and where it
        // was allocated.
        assertEquals(listOf("access", "free", "allocation"), freed["groups"].toList().map { it["role"].asString() })
        assertEquals(listOf("access" to "T2", "previous-access" to "main thread"), race["groups"].toList().map { it["role"].asString() to it["thread"].asString() })
        // The mutex list comes from the parenthesis after the thread, and column 5 comes from
        // /r.cpp:3:5.
        assertEquals("write M0" to 5, race["groups"][0]["mutexes"][0].asString() to race["groups"][0]["frames"][0]["column"].asInt())
        // The kind is the text between "runtime error:" and the next colon, and column 12 comes
        // from /s.cpp:4:12.
        assertEquals("signed integer overflow" to 12, overflow["kind"].asString() to overflow["groups"][0]["frames"][0]["column"].asInt())
    }

    @Test
    fun `gcc's and clang's template errors distilled`() = testApplication {
        open()
        Files.writeString(folder.resolve("t.cpp"), "#include <algorithm>\n#include <list>\nvoid f(std::list<int> l) { std::sort(l.begin(), l.end()); }\n")
        for (compiler in listOf("g++", "clang++")) {
            val output = run(compiler, "-c", "t.cpp", "-o", "/dev/null")
            val first = client.postJson("/api/cpp/template-errors", mapOf("output" to output)).json()[0]
            assertEquals("t.cpp" to 3, first["path"].asString() to first["line"].asInt(), compiler)
            assertTrue(first["hiddenLibraryFrames"].asInt() > 0 && first["reason"].asString().isNotBlank(), compiler)
        }
    }

    @Test
    fun `expand a macro with the file's flags, read clang's time trace`() = testApplication {
        open()
        val expanded = client.postJson("/api/cpp/expand-macro", mapOf("file" to "main.cpp", "line" to 3)).json()
        assertEquals("int scaled() { std::vector<int> v{1}; return ((v[0]) * 3); }" to "c++", expanded["expanded"].asString() to expanded["compiler"].asString())
        // clang writes its time trace beside the object it is given, here in the build folder.
        run("clang++", "-DFACTOR=3", "-ftime-trace", "-c", "main.cpp", "-o", "build/main.cpp.o")
        val profile = client.get("/api/cpp/compile-profile").json()
        assertEquals("build" to 1, profile["buildDir"].asString() to profile["traceCount"].asInt())
        assertEquals("main.cpp", profile["units"][0]["file"].asString())
        assertTrue(profile["headers"].any { it["path"].asString().endsWith("/vector") } && profile["templates"].size() > 0)
    }
}
