/*
 * Exercises the events websocket, which sends binary JSON frames marked by "type". Events of type
 * "changes" carry a seq and a reset flag. The first test opens a folder and reads the start event.
 * It waits for a notification, rescans to get the next numbered change, and then reconnects with
 * after= to check replay and the reset on an unknown seq. The second test drives ChangeLog
 * directly with a ring of two entries to check the reset it sends for a seq it has dropped.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.response.FileChange
import com.altatix.notification.Work
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The events feed over an open folder: notifications, numbered file changes, and resuming after a seq. */
class EventFeedTest {
    @TempDir
    lateinit var dir: Path

    /** The next event of [type], skipping the other flows' events. */
    private suspend fun DefaultClientWebSocketSession.next(type: String): JsonNode = withTimeout(10_000) {
        while (true) {
            val event = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
            if (event["type"].asString() == type) return@withTimeout event
        }
        error("unreachable")
    }

    @Test
    fun `the feed tells a notification and a file change, and a reconnect resumes after its seq`() = testApplication {
        // Server data and the project live in separate subfolders of the temp folder.
        val server = appServer(dir.resolve("data"))
        installRoutes(server)
        val folder = Files.createDirectories(dir.resolve("project"))
        Files.writeString(folder.resolve("a.py"), "def a():\n    return 1\n")
        assertEquals(200, client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }.status.value)
        val ws = createClient { install(WebSockets) }
        var seq = 0L
        ws.webSocket("/api/events") {
            // The first changes event on connect marks the starting point. Without after it is not
            // a reset, and its seq is the base for the counts below.
            val start = next("changes")
            assertEquals(false, start["reset"].asBoolean())
            seq = start["seq"].asLong()
            // The pumps subscribe in the background: a notification told before that is not seen, so tell it again.
            val told = withTimeout(10_000) {
                var got: JsonNode? = null
                while (got == null) {
                    // Each attempt begins another work item and waits 500 ms for it. The outer
                    // 10-second limit bounds the retries.
                    server.notificationManager.begin(Work("index", "Indexing the tests"))
                    got = withTimeoutOrNull(500) { next("notification") }
                }
                got
            }
            assertEquals("Indexing the tests", told["notification"]["title"].asString())
            Files.writeString(folder.resolve("b.py"), "def b():\n    return 2\n")
            // The rescan finds b.py, which gives one change event numbered seq + 1.
            assertEquals(200, client.post("/api/rescan").status.value)
            val change = next("changes")
            assertEquals(seq + 1, change["seq"].asLong())
            assertEquals("b.py", change["changes"][0]["path"].asString())
        }
        // From a past seq, the feed starts there and replays what came after it.
        ws.webSocket("/api/events?after=$seq") {
            // Replay begins with the event at seq itself, then sends seq + 1 with b.py.
            assertEquals(seq, next("changes")["seq"].asLong())
            assertEquals(listOf(seq + 1, "b.py"), next("changes").let { listOf(it["seq"].asLong(), it["changes"][0]["path"].asString()) })
        }
        // A seq the feed never gave: start again from the latest, told as a reset.
        ws.webSocket("/api/events?after=${seq + 50}") {
            val start = next("changes")
            // The only change after the start was seq + 1, so the reset lands there.
            assertEquals(listOf(seq + 1, true), listOf(start["seq"].asLong(), start["reset"].asBoolean()))
        }
    }

    @Test
    fun `a seq the ring no longer holds is answered by one reset at the latest, then the new changes`() = runBlocking {
        // The buffer lets the emits below go ahead without waiting for a collector.
        val changes = MutableSharedFlow<List<FileChange>>(extraBufferCapacity = 8)
        // With capacity 2, after four batches the ring holds only seq 3 and 4.
        val log = ChangeLog(changes, capacity = 2)
        (1..4).forEach { changes.emit(listOf(FileChange("f$it.py"))) }
        // Yields until the log has numbered all four batches.
        withTimeout(5_000) { while (log.latest() < 4) yield() }
        // Seq 2, the first one after 1, is no longer held, so the feed sends one reset at latest 4
        // and then waits. take(2) ends the flow after the next change.
        val followed = async { log.changesAfter(1).take(2).toList() }
        // Lets the collector start before f5 is emitted, so f5 arrives as new change 5.
        yield()
        changes.emit(listOf(FileChange("f5.py")))
        val (reset, next) = withTimeout(5_000) { followed.await() }
        assertEquals(listOf(4L, true), listOf(reset.seq, reset.reset))
        assertEquals(listOf(5L, "f5.py"), listOf(next.seq, next.changes.single().path))
    }
}
