/*
 * Tests the review and skill routes against a temporary folder. open() installs the routes, posts
 * the folder to /api/open, and polls /api/status until it mentions "ready". git() runs git in the
 * folder with a per-call author and fails the test on a nonzero exit. The review test commits a
 * file and its test, edits the file, and reads the change, the affected tests and the diff. The
 * skill test copies, installs and removes a bundled skill, then fetches one from a loopback HTTP
 * server.
 */
package app.routes

import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Review (the open folder's change over git) and skills, as `registerRoutes` serves them. */
class ReviewSkillRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    /**
     * The `-c user.name`/`user.email` pairs give commits an author without any global git config.
     */
    private fun git(vararg args: String) =
        assertEquals(0, ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args).directory(folder.toFile()).start().waitFor())

    private suspend fun ApplicationTestBuilder.open() {
        installRoutes(appServer(dataDir))
        client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }
        // Polls up to 100 times, 100 ms apart, and returns once the status text contains "ready".
        // If it never does, it falls through silently and the later assertions fail.
        repeat(100) { if (get("/api/status").contains("\"ready\"")) return; delay(100) }
    }

    private suspend fun ApplicationTestBuilder.get(path: String) = client.get(path).bodyAsText()

    /**
     * Sets the JSON content type; the 415 at the end shows the change route needs it.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any) =
        client.post(path) { contentType(ContentType.Application.Json); setBody(Json.write(body)) }

    @Test
    fun `review shows the working tree's change, the tests it reaches and its diff`() = testApplication {
        Files.writeString(folder.resolve("calc.py"), "def add(a, b):\n    return a + b\n")
        Files.writeString(folder.resolve("test_calc.py"), "from calc import add\n\ndef test_add():\n    assert add(1, 2) == 3\n")
        git("init", "-q"); git("add", "."); git("commit", "-qm", "calc")
        Files.writeString(folder.resolve("calc.py"), "def add(a, b):\n    return b + a\n")
        open()
        val change = Json.mapper.readTree(get("/api/review"))
        assertEquals("calc.py", change["files"][0]["path"].asString())
        assertEquals(2, change["files"][0]["lines"][0]["from"].asInt())
        val cases = Json.mapper.readTree(get("/api/review/cases"))
        // test_add imports add from calc.py, so the edit reaches it.
        assertEquals("test_add", cases["affected"][0]["name"].asString())
        assertTrue("+    return b + a" in Json.mapper.readTree(get("/api/review/diff?path=calc.py"))["diff"].asString())
        // A revision git does not know is the caller's mistake.
        assertEquals(400, client.get("/api/review?base=nope&head=HEAD").status.value)
    }

    @Test
    fun `review needs an open folder`() = testApplication {
        installRoutes(appServer(dataDir))
        // Review cases without an open folder answer 409.
        assertEquals(409, client.get("/api/review/cases").status.value)
    }

    @Test
    fun `skills are listed, copied, installed in the folder, removed, and fetched from a URL`() = testApplication {
        open()
        // copy returns the skill's text, whose front matter names find-bugs.
        assertTrue("name: find-bugs" in get("/api/skills/copy?name=find-bugs&client=claude&scope=project"))
        val where = mapOf("name" to "find-bugs", "client" to "claude", "scope" to "project")
        // installed=true writes the skill under .claude/skills/find-bugs in the open folder, for
        // client claude and scope project.
        assertEquals(200, post("/api/skills/change", where + ("installed" to true)).status.value)
        val file = folder.resolve(".claude/skills/find-bugs/SKILL.md")
        assertTrue(Files.readString(file).contains("find-bugs plan"))
        // The listing marks the skill both installed and current.
        assertTrue("\"installed\":true,\"current\":true" in get("/api/skills"))
        post("/api/skills/change", where + ("installed" to false))
        // installed=false deletes the file again.
        assertTrue(Files.notExists(file))

        // Port 0 binds a free loopback port; the handler serves a SKILL.md whose front matter
        // names pytest-runs.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/SKILL.md") { ex ->
            val body = "---\nname: pytest-runs\ndescription: Run pytest.\n---\nRun `pytest -q`.\n".toByteArray()
            // The length is sent before the body, so the response has a fixed length.
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val fetched = post("/api/skills/fetch", mapOf("url" to "http://127.0.0.1:${server.address.port}/SKILL.md")).bodyAsText()
            // The fetched skill's name is read from its front matter.
            assertTrue("\"name\":\"pytest-runs\"" in fetched)
            assertTrue("Run pytest." in get("/api/skills"))
            // Any other path gets the JDK server's 404, which the fetch route answers as 502.
            assertEquals(502, post("/api/skills/fetch", mapOf("url" to "http://127.0.0.1:${server.address.port}/none")).status.value)
        } finally {
            server.stop(0)
        }
        // An unknown skill name answers 404, and an unknown client answers 400.
        assertEquals(404, client.get("/api/skills/copy?name=none&client=claude&scope=user").status.value)
        assertEquals(400, client.get("/api/skills/copy?name=find-bugs&client=other&scope=user").status.value)
        assertEquals(415, client.post("/api/skills/change") { setBody("{}") }.status.value)
    }
}
