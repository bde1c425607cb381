/*
 * Checks the core routes that installRoutes sets up: usage sharing, the live license socket,
 * preferences, notifications, child processes and caches. Each test builds a server on a fresh
 * temporary data folder, so preferences start empty and no notification or cache entry is left
 * over from another test. Where a test needs server state, it keeps the server from appServer and
 * drives it directly, as with the notification manager and the startup record, before asking the
 * routes.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.notification.Work
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The core route classes behind the license guard, as registerRoutes installs them. */
class CoreRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    private fun json(text: String): JsonNode = Json.mapper.readTree(text)

    @Test
    fun `usage sharing answers its state and refuses a choice that is not a boolean`() = testApplication {
        installRoutes(appServer(dataDir))
        val state = json(client.get("/api/license/usage-sharing").bodyAsText())
        // On a fresh data folder, sharing is reported as neither available nor enabled.
        assertEquals(false, state["available"].asBoolean())
        assertEquals(false, state["enabled"].asBoolean())
        val refused = client.post("/api/license/usage-sharing") {
            contentType(ContentType.Application.Json)
            // The choice is a string, not a boolean, so the route answers 400 with a plain-text
            // message.
            setBody("""{"enabled": "yes"}""")
        }
        assertEquals(400, refused.status.value)
        assertEquals("Choose whether to share desktop usage.", refused.bodyAsText())
    }

    @Test
    fun `the live license socket sends the current status`() = testApplication {
        installRoutes(appServer(dataDir))
        // The default test client has no WebSockets plugin, so a client with it installed is
        // created for this socket.
        createClient { install(WebSockets) }.webSocket("/api/license/live") {
            // The first frame is binary and holds a JSON message of type license.
            val frame = incoming.receive() as Frame.Binary
            val message = json(String(frame.readBytes()))
            assertEquals("license", message["type"].asString())
            assertEquals("The license public key is missing.", message["status"]["message"].asString())
        }
    }

    @Test
    fun `preferences are saved and read back, and only an object is taken`() = testApplication {
        installRoutes(appServer(dataDir))
        assertEquals("{}", client.get("/api/preferences").bodyAsText())
        val saved = client.post("/api/preferences") {
            contentType(ContentType.Application.Json)
            setBody("""{"theme":"dark","fontSize":14}""")
        }
        assertEquals(200, saved.status.value)
        assertEquals(14, json(client.get("/api/preferences").bodyAsText())["fontSize"].asInt())
        // Saving writes preferences.json into the data folder.
        assertTrue(Files.isRegularFile(dataDir.resolve("preferences.json")))
        val array = client.post("/api/preferences") { setBody("[1]") }
        assertEquals(400, array.status.value)
        // A JSON array is refused with 400 and an error object whose code is COMPILER.
        assertEquals("COMPILER", json(array.bodyAsText())["code"].asString())
    }

    @Test
    fun `notifications list running and ended work, are marked read and cleared`() = testApplication {
        val server = appServer(dataDir)
        installRoutes(server)
        val done = server.notificationManager.begin(Work("git-history", "Git history"))
        server.notificationManager.begin(Work("push", "Push"))
        // One work is failed and one is left running, so both notifications are unread: 2.
        done.fail("No remote.")

        val listed = json(client.get("/api/notifications").bodyAsText())
        assertEquals(2, listed["unread"].asInt())
        val failed = listed["notifications"].first { it["kind"].asString() == "git-history" }
        assertEquals("failed", failed["state"].asString())
        assertEquals("No remote.", failed["body"].asString())
        assertEquals(1, json(client.get("/api/notifications?limit=1").bodyAsText())["notifications"].size())

        val read = client.post("/api/notifications/read") { setBody("""{"ids":["${failed["id"].asString()}"]}""") }
        assertEquals(1, json(read.bodyAsText())["unread"].asInt())
        val cleared = json(client.post("/api/notifications/clear").bodyAsText())
        // Clearing removes the ended notification and keeps only the running one.
        assertEquals<List<String>>(listOf("running"), cleared["notifications"].toList().map { it["state"].asString() })
    }

    @Test
    fun `processes list this server's children`() = testApplication {
        installRoutes(appServer(dataDir))
        val child = ProcessBuilder("sleep", "30").start()
        try {
            val report = json(client.get("/api/processes").bodyAsText())
            // The test application runs in this JVM, so the reported pid is the test's own, and
            // the sleep child appears among its processes.
            assertEquals(ProcessHandle.current().pid(), report["pid"].asLong())
            assertTrue(report["processes"].any { it["pid"].asLong() == child.pid() })
        } finally {
            // Destroyed in finally so the sleep does not outlive the test.
            child.destroy()
        }
    }

    @Test
    fun `caches list the startup record, clear it by name, and refuse an unknown name`() = testApplication {
        val server = appServer(dataDir)
        installRoutes(server)
        // The startup record is scheduled first so that the caches list has an entry to show.
        server.scheduleStartupRecord()
        val listed = json(client.get("/api/caches").bodyAsText())
        assertEquals("Startup record", listed["entries"][0]["name"].asString())
        assertEquals("disk", listed["entries"][0]["kind"].asString())
        // The name is URL-encoded, %20 for its space; an unknown name answers 404.
        assertEquals(200, client.post("/api/caches/clear?name=Startup%20record").status.value)
        assertEquals(404, client.post("/api/caches/clear?name=nothing").status.value)
    }
}
