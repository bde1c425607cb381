/*
 * Runs two Python processes, an HTTP server and a client that loops over kept-alive connections,
 * and checks what the LiveWire routes observe between them. startServer opens the folder, writes
 * and launches server.py, and reads the port it prints. Every process started through python is
 * kept in processes, so each test's finally block can kill it. The first test waits on the live
 * socket for a page with a call to that port, checks the board's wires and peers, renames the
 * deployable and resumes the socket after that page. The second test opens a tap in front of the
 * server, sends a request through it and replays the recorded call.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** LiveWire between a Python HTTP server and a Python client that keeps a connection, both local processes. */
class LiveWireRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    /**
     * Both tests share this list. It must be drained by destroying the processes, because
     * client.py loops forever.
     */
    private val processes = mutableListOf<Process>()

    /**
     * A non-binary frame throws ClassCastException here, which fails the test.
     */
    private suspend fun DefaultClientWebSocketSession.frame(): JsonNode = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())

    private fun python(vararg args: String): Process =
        ProcessBuilder("python3", *args).directory(folder.toFile()).redirectErrorStream(true).start().also { processes += it }

    /** Opens the folder and starts the server (HTTP/1.1, so connections stay open); returns its port. */
    private suspend fun ApplicationTestBuilder.startServer(): Int {
        installRoutes(appServer(dataDir))
        // Port 0 lets the system pick a free port, and flush makes the port the first line
        // available at once. protocol_version HTTP/1.1 with Content-Length keeps connections open
        // between requests.
        Files.writeString(folder.resolve("server.py"), """
            import http.server
            class Hello(http.server.BaseHTTPRequestHandler):
                protocol_version = "HTTP/1.1"
                def do_GET(self):
                    self.send_response(200); self.send_header("Content-Length", "5"); self.end_headers(); self.wfile.write(b"hello")
                def log_message(self, *args): pass
            server = http.server.ThreadingHTTPServer(("127.0.0.1", 0), Hello)
            print(server.server_address[1], flush=True)
            server.serve_forever()
        """.trimIndent())
        assertEquals(200, client.postJson("/api/open", mapOf("path" to folder.toString())).status.value)
        // readLine blocks until the server has printed its port.
        return python("server.py").inputStream.bufferedReader().readLine().trim().toInt()
    }

    @Test
    fun `a request between two local processes shows on the board and the live socket resumes after its cursor`() = testApplication {
        try {
            val port = startServer()
            // Each connection carries six requests over three seconds, then the client opens the next one.
            Files.writeString(folder.resolve("client.py"), """
                import http.client, sys, time
                while True:
                    c = http.client.HTTPConnection("127.0.0.1", int(sys.argv[1]))
                    for _ in range(6):
                        c.request("GET", "/"); c.getresponse().read(); time.sleep(0.5)
                    c.close()
            """.trimIndent())
            // The board names the caller by this pid, as pid-<pid>.
            val clientPid = python("client.py", port.toString()).pid()
            val ws = createClient { install(WebSockets) }
            var first: JsonNode? = null
            // after=0 asks for pages from the start, and the socket sends the whole board before
            // any page.
            ws.webSocket("/api/livewire/live?after=0") {
                assertEquals("board", frame()["type"].asString())
                withTimeout(20_000) {
                    // Pages are read until one holds a call to port-<port>; earlier pages are
                    // dropped. withTimeout fails the test after 20 seconds.
                    while (first == null) frame()["page"].takeIf { page -> page["calls"].any { it["to"].asString() == "port-$port" } }?.let { first = it }
                }
            }
            val call = first!!["calls"].first { it["to"].asString() == "port-$port" }
            assertEquals("pid-$clientPid", call["from"].asString())
            val board = client.get("/api/livewire/board").json()
            val wire = board["wires"].first { it["to"].asString() == "port-$port" }
            assertEquals("pid-$clientPid", wire["from"].asString())
            // A peer's name is its command line, here python3 client.py.
            assertEquals("python3 client.py", board["peers"].first { it["id"].asString() == "pid-$clientPid" }["name"].asString())
            // A deployable is addressed by its port id. The answer holds the peers with the new
            // name and role.
            val renamed = client.postJson("/api/livewire/deployables/port-$port", mapOf("name" to "api", "role" to "web")).json()
            assertEquals("web", renamed["peers"].first { it["name"].asString() == "api" }["role"].asString())
            val record = call["record"].asLong()
            // A call seen on the sockets has no request to send again.
            assertEquals(409, client.post("/api/livewire/calls/$record/replay").status.value)
            // After the first page's number, the socket skips it and sends the client's next connection.
            val after = first!!["number"].asLong()
            ws.webSocket("/api/livewire/live?after=$after") {
                assertEquals("board", frame()["type"].asString())
                val next = withTimeout(20_000) { frame()["page"] }
                assertTrue(next["number"].asLong() > after)
            }
        } finally {
            // destroyForcibly kills the looping processes even when an assertion failed.
            processes.forEach { it.destroyForcibly() }
        }
    }

    @Test
    fun `a tap records a call and replays it, and unknown taps, calls and deployables answer 404`() = testApplication {
        try {
            val port = startServer()
            // The tap gets its own port in front of the server's, and the answer lists the taps.
            val tap = client.postJson("/api/livewire/taps", mapOf("port" to port, "name" to "hello")).json()["taps"][0]
            Socket("127.0.0.1", tap["port"].asInt()).use { socket ->
                socket.getOutputStream().write("GET /x HTTP/1.0\r\nHost: here\r\n\r\n".toByteArray())
                // An HTTP/1.0 request without keep-alive makes the server close after replying, so
                // readBytes reaches end of stream and the text ends with the body, hello.
                assertTrue(socket.getInputStream().readBytes().decodeToString().endsWith("hello"))
            }
            var calls = client.get("/api/livewire/board").json()["calls"]
            // The call may reach the board after the reply, so the board is polled up to 50 times,
            // 100 ms apart, until calls is non-empty.
            repeat(50) { if (calls.isEmpty) { delay(100); calls = client.get("/api/livewire/board").json()["calls"] } }
            assertTrue(calls[0]["request"].asString().startsWith("GET /x HTTP/1.0\r\n"))
            // The status line reads HTTP/1.1 because of the server's protocol_version, even though
            // the request was HTTP/1.0.
            assertEquals("HTTP/1.1 200 OK", calls[0]["status"].asString())
            // A tapped call keeps its request, unlike one seen on the sockets, so it can be
            // replayed and the new status returned.
            val replay = client.post("/api/livewire/calls/${calls[0]["record"].asLong()}/replay").json()
            assertEquals("HTTP/1.1 200 OK", replay["status"].asString())
            assertEquals(404, client.postJson("/api/livewire/deployables/port-1", mapOf("name" to "x")).status.value)
            assertEquals(404, client.get("/api/livewire/calls/99999").status.value)
            // A non-numeric call id is a bad request, not a missing call.
            assertEquals(400, client.get("/api/livewire/calls/last").status.value)
            assertEquals(200, client.post("/api/livewire/taps/${tap["id"].asString()}/close").status.value)
            // Once a tap is closed, closing it again answers 404.
            assertEquals(404, client.post("/api/livewire/taps/${tap["id"].asString()}/close").status.value)
        } finally {
            processes.forEach { it.destroyForcibly() }
        }
    }
}
