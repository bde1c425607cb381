/*
 * Drives the observability routes end to end on a fresh app server per test: a folder is opened, a
 * span capture is started, spans in OTLP's JSON encoding reach the capture's receiver, and the
 * listing, filtering, span and dependency routes are read back. Spans come either from a Python
 * program that a runner launches, which takes the endpoint from its environment, or from a direct
 * HTTP POST built by export. Every route call carries the root parameter, so the server knows
 * which opened folder is meant. The shared SPANS fixture holds two traces across two services, and
 * the orders and counts expected below follow from its timings and statuses.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Spans a program exports over OTLP/HTTP to a capture's loopback receiver, read back through `/api/observability/v1`. */
class ObservabilityRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    /**
     * The folder's path, URL-encoded so separators and spaces survive as one query parameter;
     * every capture route is scoped by it.
     */
    private val root get() = "root=${folder.toString().encodeURLParameter()}"

    @Test
    fun `spans a runner's run exports are listed by trace and service, opened, and pushed to the live socket`() = testApplication {
        openFolder()
        // The run's program exports what an OTLP/HTTP JSON exporter sends, to the endpoint its environment names.
        Files.writeString(folder.resolve("spans.json"), SPANS)
        Files.writeString(folder.resolve("export.py"), EXPORTER)
        // Registers a runner configuration that launches python3 export.py, and its id ties the
        // capture to that run; the test relies on the program running where the two files were
        // written.
        val runner = Json.mapper.readTree(client.post("/api/runner/configurations") { setBody(Json.write(mapOf("name" to "shop", "launch" to mapOf("executable" to "python3", "args" to listOf("export.py"))))) }.bodyAsText())
        lateinit var id: String
        // The socket is opened before the capture starts, so the frames for the capture and for
        // its span batches are not missed.
        createClient { install(WebSockets) }.webSocket("/api/observability/v1/captures/live?$root") {
            // The root's revision now, then a new one for the capture and for each batch of spans it receives.
            assertEquals(listOf("capture", "0"), frame().let { listOf(it["type"].asString(), it["revision"].asString()) })
            id = startCapture("{\"runnerId\":\"${runner["id"].asString()}\"}")["id"].asString()
            // Each pass blocks on the next frame and then re-reads the first capture's span count,
            // until all three spans of SPANS have arrived; if the run never exports, the 20 s
            // timeout fails the test.
            withTimeout(20_000) { while (getJson("/api/observability/v1/captures?$root")[0]["spans"].asInt() < 3) frame() }
        }
        val services = getJson("/api/observability/v1/captures/$id/services?$root")["services"]
        // Services come back sorted by name, so db comes before web.
        assertEquals(listOf("db", "web"), services.strings("service"))
        val traces = getJson("/api/observability/v1/captures/$id/traces?$root")["traces"]
        // Trace A, which starts a second before B, is listed first.
        assertEquals(listOf("GET /orders", "GET /health"), traces.strings("name"))
        val spans = getJson("/api/observability/v1/captures/$id/traces/$TRACE_A/spans?$root")["spans"]
        assertEquals(listOf("GET /orders", "SELECT orders"), spans.strings("name"))
        // snapshot names one attribute to read back from span b2, here its db.statement.
        val span = getJson("/api/observability/v1/captures/$id/traces/$TRACE_A/spans/b2?$root&snapshot=db.statement")
        assertEquals("select * from orders", span["snapshot"].asString())
        val dependency = getJson("/api/observability/v1/captures/$id/dependencies?$root")[0]
        // The single edge runs from web to db because span b2 in db has parent a1 in web; its one
        // error is b2's status code 2, which is OTLP's error status.
        assertEquals(listOf("web", "db", "1"), listOf(dependency["from"].asString(), dependency["to"].asString(), dependency["errors"].asString()))
        assertEquals(200, client.post("/api/observability/v1/captures/$id/stop?$root").status.value)
    }

    @Test
    fun `trace queries filter by service, errors, duration, time and source, page with after, and refuse unknown traces`() = testApplication {
        openFolder()
        val capture = startCapture("{}")
        val id = capture["id"].asString()
        export(capture["endpoint"].asString(), "application/json", SPANS)
        // Returns the names of the traces the query keeps, in listing order.
        suspend fun names(query: String) = getJson("/api/observability/v1/captures/$id/traces?$root&$query")["traces"].strings("name")
        assertEquals(listOf("GET /orders"), names("service=db"))
        assertEquals(listOf("GET /orders"), names("errors=true"))
        // 50 ms in nanoseconds: trace A lasts 100 ms and passes, while trace B lasts 2 ms and does
        // not.
        assertEquals(listOf("GET /orders"), names("minDurationNs=50000000"))
        // The base time plus 1 000 ms is exactly B's start, so only B remains; A started a second
        // earlier.
        assertEquals(listOf("GET /health"), names("fromNs=1700000001000000000"))
        // The base time plus 500 ms: A starts at the base and is kept, while B starts after the
        // bound.
        assertEquals(listOf("GET /orders"), names("toNs=1700000000500000000"))
        assertEquals(emptyList<String>(), names("sourceRef=runner:other"))
        // after pages past the named trace, which leaves B.
        assertEquals(listOf("GET /health"), names("after=$TRACE_A"))
        assertEquals(400, client.get("/api/observability/v1/captures/$id/traces?$root&fromNs=-1").status.value)
        assertEquals(404, client.get("/api/observability/v1/captures/$id/traces/ffff/spans?$root").status.value)
        assertEquals(404, client.get("/api/observability/v1/captures/nope/traces?$root").status.value)
        // The xray source with connection prod is expected to answer 503.
        assertEquals(503, client.get("/api/observability/v1/sources/xray/services?$root&connection=prod").status.value)
        // The receiver speaks OTLP's JSON encoding only, and tells a protobuf exporter so.
        assertEquals(415, export(capture["endpoint"].asString(), "application/x-protobuf", ""))
    }

    /**
     * Installs the routes before the first request and then opens the temp folder, so later calls
     * that pass root find it open.
     */
    private suspend fun ApplicationTestBuilder.openFolder() {
        installRoutes(appServer(dataDir))
        client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }
    }

    private suspend fun ApplicationTestBuilder.startCapture(body: String): JsonNode =
        Json.mapper.readTree(client.post("/api/observability/v1/sources/runners/captures?$root") { setBody(body) }.bodyAsText())

    /**
     * Reads one field from each element of a JSON array as a string, in array order.
     */
    private fun JsonNode.strings(field: String) = iterator().asSequence().map { it[field].asString() }.toList()

    private suspend fun ApplicationTestBuilder.getJson(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    /**
     * Reads the next incoming frame as a JSON document; a frame that is not binary fails the cast
     * and so fails the test.
     */
    private suspend fun io.ktor.client.plugins.websocket.DefaultClientWebSocketSession.frame(): JsonNode =
        Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())

    /** The test's exporter: one OTLP/HTTP export request over loopback, as an SDK's exporter sends it. */
    private suspend fun export(endpoint: String, type: String, body: String): Int = withContext(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI("$endpoint/v1/traces")).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build()
        // The blocking JDK client runs on the IO dispatcher, and only the status code is returned,
        // so a 415 can be checked without reading a body.
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode()
    }

    private companion object {
        /**
         * Reads spans.json as raw bytes and posts them unchanged with the JSON content type, so
         * the capture receives exactly the SPANS fixture.
         */
        val EXPORTER = """
            import os, urllib.request
            body = open("spans.json", "rb").read()
            url = os.environ["OTEL_EXPORTER_OTLP_ENDPOINT"] + "/v1/traces"
            urllib.request.urlopen(urllib.request.Request(url, body, {"Content-Type": "application/json"}))
        """.trimIndent()

        const val TRACE_A = "5b8efff798038103d269b633813fc60c"
        const val TRACE_B = "7a2190356c3fc94b1a9d1f6e8a4ba6a1"

        /**
         * Builds one OTLP JSON span. Times are millisecond offsets from a fixed base in
         * nanoseconds, written as strings in the way OTLP's JSON encoding writes 64-bit integers:
         * startMs 10 gives the base plus 10 000 000. Status code 2 marks an error and 1 marks ok;
         * kind 2 is server.
         */
        fun span(trace: String, id: String, parent: String, name: String, startMs: Long, endMs: Long, error: Boolean = false, attrs: String = "") =
            """{"traceId":"$trace","spanId":"$id","parentSpanId":"$parent","name":"$name","kind":2,
               "startTimeUnixNano":"${1_700_000_000_000_000_000 + startMs * 1_000_000}","endTimeUnixNano":"${1_700_000_000_000_000_000 + endMs * 1_000_000}",
               "attributes":[$attrs],"status":{"code":${if (error) 2 else 1}}}"""

        /**
         * Wraps spans under one resource whose service.name attribute names the service that the
         * routes group by.
         */
        fun resource(service: String, vararg spans: String) =
            """{"resource":{"attributes":[{"key":"service.name","value":{"stringValue":"$service"}}]},"scopeSpans":[{"spans":[${spans.joinToString(",")}]}]}"""

        /** Trace A: web's GET /orders (100 ms) calls db, which fails; trace B: web's GET /health (2 ms), a second later. */
        val SPANS = """{"resourceSpans":[
            ${resource("web", span(TRACE_A, "a1", "", "GET /orders", 0, 100), span(TRACE_B, "c1", "", "GET /health", 1000, 1002))},
            ${resource("db", span(TRACE_A, "b2", "a1", "SELECT orders", 10, 90, error = true, attrs = """{"key":"db.statement","value":{"stringValue":"select * from orders"}}"""))}
        ]}"""
    }
}
