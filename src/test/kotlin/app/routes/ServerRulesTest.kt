/*
 * Checks the server core's shared behaviour. Each exception type is mapped to an HTTP status and a
 * JSON error body, throwing routes are added through installRoutes' extra routing block, and
 * unexpected errors are written to server/errors.log. The tests also cover per-route body size
 * limits, unreadable JSON, how built UI assets are served, the exact-match license exemption, and
 * how the websocket Outbox handles overflow under its two policies.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.routing.get
import io.ktor.server.testing.testApplication
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The rules the server core rests on: error mapping, body limits, the UI files, the outbox. */
class ServerRulesTest {
    @TempDir
    lateinit var dataDir: Path

    @Test
    fun `each exception type answers its own code and status`() = testApplication {
        // installRoutes accepts an extra routing block, which adds these throwing routes next to
        // the real ones.
        installRoutes(appServer(dataDir)) {
            get("/throw/run") { throw RunException(409, "Busy.") }
            get("/throw/agent") { throw AgentException("AI_RATE_LIMITED", "Slow down.") }
            get("/throw/agent-unknown") { throw AgentException("SOMETHING_ELSE", "Hm.") }
            get("/throw/refactor") { throw RefactorException(422, "Cannot rename", "foo bar") }
            get("/throw/coded") { throw ApiException("HEAD_UNKNOWN", "No head.", 404) }
            get("/throw/plain") { throw HttpException(409, "Open a folder first.") }
            get("/throw/generator") { throw GeneratorException("GEN", "No.", 422, listOf("a"), "Try b.") }
            get("/throw/invalid") { require(false) { "Bad input." } }
            get("/throw/bug") { error("boom") }
        }
        suspend fun check(path: String, status: Int, body: String) {
            val response = client.get(path)
            assertEquals(status, response.status.value, path)
            assertEquals(body, response.bodyAsText(), path)
        }
        // RunException keeps its own status but is always reported with the code TESTPILOT.
        check("/throw/run", 409, """{"code":"TESTPILOT","message":"Busy.","details":null,"hint":null}""")
        // AI_RATE_LIMITED is mapped to 429, while an agent code the server does not know falls
        // back to 400.
        check("/throw/agent", 429, """{"code":"AI_RATE_LIMITED","message":"Slow down.","details":null,"hint":null}""")
        check("/throw/agent-unknown", 400, """{"code":"SOMETHING_ELSE","message":"Hm.","details":null,"hint":null}""")
        // The message and the details are joined with a space, and the first letter of the details
        // is capitalised: "Cannot rename" with "foo bar" becomes "Cannot rename Foo bar".
        check("/throw/refactor", 422, """{"code":"REFACTOR","message":"Cannot rename Foo bar","details":null,"hint":null}""")
        check("/throw/coded", 404, """{"code":"HEAD_UNKNOWN","message":"No head.","details":null,"hint":null}""")
        // HttpException is answered with its message as plain text, not as a JSON error body.
        check("/throw/plain", 409, "Open a folder first.")
        check("/throw/generator", 422, """{"code":"GEN","message":"No.","details":["a"],"hint":"Try b."}""")
        // require throws IllegalArgumentException, which becomes 400 BAD_REQUEST carrying its
        // message.
        check("/throw/invalid", 400, """{"code":"BAD_REQUEST","message":"Bad input.","details":null,"hint":null}""")
        // error throws IllegalStateException, which becomes a 500; its message must also be
        // written to the error log below.
        assertEquals(500, client.get("/throw/bug").status.value)
        assertTrue(java.nio.file.Files.readString(dataDir.resolve("server/errors.log")).contains("boom"))
    }

    @Test
    fun `bodies over the route's limit are refused and unreadable JSON is a bad request`() = testApplication {
        installRoutes(appServer(dataDir))
        // A padding of 300 characters is enough to exceed this route's body limit, which gives
        // 413.
        val large = client.post("/api/license/usage-sharing") { setBody("""{"enabled":true,"pad":"${"x".repeat(300)}"}""") }
        assertEquals(413, large.status.value)
        val broken = client.post("/api/preferences") { setBody("{not json") }
        assertEquals(400, broken.status.value)
    }

    @Test
    fun `a built UI file is served with its type and cache header, and dots are refused`() = testApplication {
        installRoutes(appServer(dataDir))
        // A file name with a content hash is served with a long-lived immutable cache header.
        val asset = client.get("/assets/app-AbCd1234.js")
        assertEquals(200, asset.status.value)
        assertEquals("text/javascript", asset.headers["Content-Type"])
        assertEquals("public, max-age=31536000, immutable", asset.headers["Cache-Control"])
        assertEquals("console.log(\"built\");\n", asset.bodyAsText())
        // Both a name containing ".." and a dotfile at the root return 404.
        for (path in listOf("/assets/a..b.js", "/.env")) assertEquals(404, client.get(path).status.value, path)
    }

    @Test
    fun `the guard lets only the exempt license paths through`() {
        assertTrue(AppServer.isExemptPath("/api/license/status"))
        assertTrue(AppServer.isExemptPath("/api/license/live"))
        assertFalse(AppServer.isExemptPath("/api/license/usage-sharing"))
        // Only exact matches are exempt; a trailing slash is enough to lose the exemption.
        assertFalse(AppServer.isExemptPath("/api/license/status/"))
    }

    @Test
    fun `the outbox drops the oldest frames or asks to close when full`() {
        // With room for 2 frames, offering a, b and c still succeeds each time, but a is dropped
        // so only b and c remain to poll.
        val dropping = Outbox(OutboxPolicy(maxFrames = 2, maxBytes = 100, overflow = Overflow.DROP_OLDEST))
        listOf("a", "b", "c").forEach { assertTrue(dropping.offer(BinaryFrame(it))) }
        assertEquals(listOf("b", "c"), listOfNotNull(dropping.poll(), dropping.poll()).map { String(it.bytes) })
        assertNull(dropping.poll())
        // A single frame of 101 bytes exceeds maxBytes of 100. The offer still reports success,
        // yet nothing is queued.
        assertTrue(dropping.offer(BinaryFrame("x".repeat(101))))
        assertNull(dropping.poll())

        val closing = Outbox(OutboxPolicy(maxFrames = 8, maxBytes = 4, overflow = Overflow.CLOSE))
        assertTrue(closing.offer(BinaryFrame("abc")))
        // "abc" uses 3 of the 4 bytes. Adding "de" would make 5, so the CLOSE policy refuses it
        // and returns false.
        assertFalse(closing.offer(BinaryFrame("de")))
    }
}
