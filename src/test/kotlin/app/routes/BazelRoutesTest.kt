/*
 * Builds a small Bazel workspace as a committed Git repository in a temporary folder and queries
 * it through the /api/bazel routes of a Ktor test application. Each test first calls open, which
 * installs the routes on a fresh appServer, writes and commits the files, and posts the folder to
 * /api/open. After that, the project id "." names that folder. The BUILD files use comments, a
 * glob with an exclude, a variable, a select, relative and external labels. The .bazelrc has a
 * config split over a continuation line with a trailing comment.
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
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** A small Bazel workspace in a Git repository, read through the /api/bazel routes. */
class BazelRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    /**
     * Paths are relative to the workspace root. lib/skip.cc exists only so the glob exclude has
     * something to drop. app/extra.cc is never written, yet it is expected in the target's files
     * because the select's default branch names it.
     */
    private val files = mapOf(
        "WORKSPACE" to "workspace(name = \"demo\")\n",
        ".bazelrc" to "build:ci --jobs=2 \\\n  --verbose_failures # fast\ntry-import %workspace%/user.bazelrc\n",
        "lib/BUILD" to "# lib\ncc_library(name = 'util', srcs = glob([\"*.cc\"], exclude = [\"skip.cc\"]), hdrs = [\"util.h\"])",
        "lib/util.cc" to "", "lib/util.h" to "", "lib/skip.cc" to "",
        "app/BUILD.bazel" to """
            load("@rules_cc//cc:defs.bzl", "cc_binary")
            SRCS = ["main.cc"]
            cc_library(name = "app_lib", srcs = SRCS + select({"//conditions:default": ["extra.cc"]}), deps = ["//lib:util"])
            cc_binary(name = "app", deps = [":app_lib"])
            cc_test(name = "app_test", srcs = ["app_test.cc"], deps = ["app_lib", "@googletest//:gtest"])
        """.trimIndent(),
    )

    private suspend fun ApplicationTestBuilder.open() {
        installRoutes(appServer(dataDir))
        files.forEach { (path, text) -> Files.createDirectories(folder.resolve(path).parent); Files.writeString(folder.resolve(path), text) }
        git("init", "-q"); git("add", "-A"); git("commit", "-qm", "start")
        post("/api/open", mapOf("path" to folder.toString()))
    }

    /**
     * Fails the test if the git command exits non-zero. The -c flags give the commit an author
     * without any global git configuration.
     */
    private fun git(vararg args: String) =
        assertEquals(0, ProcessBuilder(listOf("git", "-C", folder.toString(), "-c", "user.name=t", "-c", "user.email=t@t") + args).start().waitFor())

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any) = client.post(path) { setBody(Json.write(body)) }

    /**
     * Reads an array as strings, taking either each element itself or the named field of each
     * element.
     */
    private fun JsonNode.texts(field: String? = null) = toList().map { (if (field == null) it else it[field]).asString() }

    @Test
    fun `summary, targets and the targets a change in git affects`() = testApplication {
        open()
        val summary = get("/api/bazel/summary?project=.")
        assertEquals(listOf("app", "lib"), summary["packages"].texts())
        assertEquals(2, summary["kinds"]["cc_library"].asInt())
        // Three app targets match q=app, and limit=2 keeps only //app:app and //app:app_lib.
        assertEquals(listOf("//app:app", "//app:app_lib"), get("/api/bazel/targets?project=.&q=app&limit=2")["targets"].texts("label"))

        // Changing util.h in the working tree affects //lib:util and every //app target that
        // reaches it through deps. Of those, only app_test is reported as a test.
        Files.writeString(folder.resolve("lib/util.h"), "int util();")
        val affected = Json.mapper.readTree(post("/api/bazel/affected", mapOf("project" to ".")).bodyAsText())
        assertEquals(listOf("//app:app", "//app:app_lib", "//app:app_test", "//lib:util"), affected["affected"].texts())
        assertEquals(listOf("//app:app_test"), affected["tests"].texts())
        // An unknown base revision answers 409.
        assertEquals(409, post("/api/bazel/affected", mapOf("project" to ".", "base" to "nope")).status.value)
    }

    @Test
    fun `an invalid request answers 400 with its message`() = testApplication {
        open()
        assertEquals("Say which project to read.", get("/api/bazel/summary")["message"].asString())
    }

    @Test
    fun `globs, variables, selects and labels give files and dependency paths`() = testApplication {
        open()
        assertEquals(listOf("lib/util.cc", "lib/util.h"), get("/api/bazel/target?project=.&label=//lib:util")["files"].texts())
        assertEquals(listOf("app/main.cc", "app/extra.cc"), get("/api/bazel/target?project=.&label=//app:app_lib")["files"].texts())
        assertEquals(listOf("//app:app_test"), get("/api/bazel/file?path=app/app_test.cc")["targets"].texts("label"))
        val paths = get("/api/bazel/paths?project=.&from=//app:app_test&to=//lib:util")["paths"]
        // The only dependency path from app_test to util runs through app_lib, reached by the
        // package-relative label "app_lib".
        assertEquals(listOf(listOf("//app:app_test", "//app:app_lib", "//lib:util")), paths.toList().map { it.texts() })
        assertEquals(404, client.get("/api/bazel/target?project=.&label=//lib:nope").status.value)
    }

    @Test
    fun `a run's flags come from the settings' configs`() = testApplication {
        open()
        // The ci config's continuation line is joined and its trailing comment dropped, leaving
        // two flags.
        assertEquals(listOf("--jobs=2", "--verbose_failures"), get("/api/bazel/settings?project=.")["options"][0]["args"].texts())
        // Builds a run request whose executable is echo, so the run's output is exactly the final
        // argument list.
        fun run(config: String) = mapOf(
            "run" to mapOf("project" to mapOf("id" to "."), "definition" to mapOf("name" to "t", "launch" to mapOf("executable" to "echo", "args" to listOf("test", "{bazel-flags}", "//...")))),
            "configs" to listOf(config), "mode" to "debug",
        )
        val id = Json.mapper.readTree(post("/api/bazel/run", run("ci")).bodyAsText())["id"].asString()
        // The run is the runner's: its output is read through the runner's route.
        suspend fun output() = get("/api/runner/runs/$id/output")["events"].joinToString("") { it["text"].asString() }
        // Polls up to 50 times, 100 ms apart, until the run has printed something.
        repeat(50) { if (output().isEmpty()) Thread.sleep(100) }
        // {bazel-flags} expanded to --config=ci, and mode debug added --compilation_mode=dbg.
        assertEquals("test --config=ci --compilation_mode=dbg //...\n", output())
        // A config that .bazelrc does not define is rejected with 400.
        assertEquals(400, post("/api/bazel/run", run("nightly")).status.value)
    }
}
