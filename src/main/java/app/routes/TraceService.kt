package app.routes

import com.altatix.client.Json
import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.StartKubeCapture
import com.altatix.client.observability.StartRunnerCapture
import com.altatix.client.observability.StartXRayCapture
import com.altatix.client.observability.TraceQuery
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode

/** One span as received over OTLP; [seq] orders spans by arrival and is the cursor of `after`. */
data class StoredSpan(
    val seq: Long,
    val traceId: String,
    val spanId: String,
    val parentSpanId: String?,
    val name: String,
    val service: String,
    val kind: String,
    val startNs: Long,
    val endNs: Long,
    val durationNs: Long,
    val error: Boolean,
    val statusMessage: String?,
    val attributes: Map<String, Any?>,
    val events: List<Map<String, Any?>>,
)

/**
 * The observability span store: a capture opens an OTLP/HTTP receiver on loopback (JSON encoding,
 * `POST /v1/traces`), started alone or with a saved run configuration whose run gets the standard
 * `OTEL_EXPORTER_OTLP_*` settings; the spans it receives are kept in memory per capture and
 * queried by the observability routes. Kubernetes and X-Ray sources are outside hosts
 * ([TraceHosts]).
 */
class TraceService(private val runner: RunClient) {

    /** A capture: its receiver, and the spans received so far in arrival order. */
    private inner class Capture(val id: String, val root: Path, val name: String, val sourceRef: String) {
        val startedAt: Instant = Instant.now()
        val spans = mutableListOf<StoredSpan>()
        @Volatile var state = "live"
        var runId: String? = null
        val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16)
        val executor = Executors.newSingleThreadExecutor()
        val endpoint get() = "http://127.0.0.1:${server.address.port}"

        fun close() {
            server.stop(0)
            executor.shutdown()
        }

        fun snapshot(): List<StoredSpan> = synchronized(spans) { spans.toList() }

        fun summary(): Map<String, Any?> {
            val all = snapshot()
            return mapOf(
                "id" to id, "name" to name, "sourceRef" to sourceRef, "state" to state, "endpoint" to endpoint,
                "startedAt" to startedAt.toString(), "runId" to runId, "spans" to all.size,
                "traces" to all.map { it.traceId }.distinct().size, "services" to all.map { it.service }.distinct().sorted(),
            )
        }
    }

    private val captures = ConcurrentHashMap<String, Capture>()
    private val seq = AtomicLong()

    /** Each root's revision: it goes up with each capture started or stopped and each batch of spans received. */
    private val revisions = MutableStateFlow<Map<Path, Long>>(emptyMap())

    // --- Runner captures and the OTLP receiver ---

    /** Opens a capture's receiver; with a runner id, starts that configuration exporting to it. */
    suspend fun startRunnerCapture(root: String, request: StartRunnerCapture): Map<String, Any?> {
        val folder = folderOf(root)
        val configuration = request.runnerId?.let { id ->
            runner.listConfigurations(folder).firstOrNull { it.id == id } ?: throw ApiException(404, "No saved runner $id in $root.", "NOT_FOUND")
        }
        val name = request.name?.takeIf { it.isNotBlank() } ?: configuration?.definition?.name ?: "OTLP capture"
        val capture = Capture(UUID.randomUUID().toString(), folder, name, configuration?.let { "runner:${it.id}" } ?: "otlp")
        capture.server.createContext("/v1/traces") { exchange -> receive(capture, exchange) }
        capture.server.executor = capture.executor
        capture.server.start()
        captures[capture.id] = capture
        val env = exporterEnv(capture)
        if (configuration != null) capture.runId = runner.launchRun(configuration.id, env).id
        publish(folder)
        return capture.summary() + ("env" to env)
    }

    /** The standard OpenTelemetry SDK settings that point a program's exporter at [capture]. */
    private fun exporterEnv(capture: Capture) = mapOf(
        "OTEL_TRACES_EXPORTER" to "otlp",
        "OTEL_EXPORTER_OTLP_ENDPOINT" to capture.endpoint,
        "OTEL_EXPORTER_OTLP_PROTOCOL" to "http/json",
        "OTEL_EXPORTER_OTLP_TRACES_PROTOCOL" to "http/json",
        "OTEL_SERVICE_NAME" to capture.name,
    )

    /** One OTLP/HTTP export request: JSON only (protobuf exporters are told 415, as the spec allows). */
    private fun receive(capture: Capture, exchange: HttpExchange) {
        exchange.use {
            val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            val (status, body) = when {
                exchange.requestMethod != "POST" -> 405 to """{"message":"POST OTLP spans here."}"""
                capture.state != "live" -> 410 to """{"message":"This capture is stopped."}"""
                !type.startsWith("application/json") -> 415 to """{"message":"Send OTLP/HTTP JSON (application/json)."}"""
                else -> runCatching { store(capture, Json.mapper.readTree(exchange.requestBody.readNBytes(MAX_EXPORT_BYTES))) }
                    .fold({ 200 to "{}" }, { 400 to Json.write(mapOf("message" to "Not an OTLP trace export: ${it.message}")) })
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    /** Stores the spans of an ExportTraceServiceRequest (resourceSpans → scopeSpans → spans). */
    private fun store(capture: Capture, request: JsonNode) {
        val received = mutableListOf<StoredSpan>()
        for (resource in request.path("resourceSpans")) {
            val resourceAttributes = attributes(resource.path("resource").path("attributes"))
            val service = resourceAttributes["service.name"]?.toString() ?: "unknown"
            for (scope in resource.path("scopeSpans")) for (span in scope.path("spans")) {
                val start = span.path("startTimeUnixNano").asString().toLongOrNull() ?: 0L
                val end = span.path("endTimeUnixNano").asString().toLongOrNull() ?: start
                val status = span.path("status")
                // The status code is 2 (or its enum name) for an error.
                val code = status.path("code").asString()
                received += StoredSpan(
                    seq = seq.incrementAndGet(),
                    traceId = span.path("traceId").asString().also { require(it.isNotBlank()) { "a span has no traceId" } },
                    spanId = span.path("spanId").asString(),
                    parentSpanId = span.path("parentSpanId").asString().ifBlank { null },
                    name = span.path("name").asString(),
                    service = service,
                    kind = span.path("kind").asString().removePrefix("SPAN_KIND_").let { KINDS[it] ?: it },
                    startNs = start,
                    endNs = end,
                    durationNs = (end - start).coerceAtLeast(0),
                    error = code == "2" || code == "STATUS_CODE_ERROR",
                    statusMessage = status.path("message").asString().ifBlank { null },
                    attributes = resourceAttributes + attributes(span.path("attributes")),
                    events = span.path("events").iterator().asSequence().toList().map { mapOf("name" to it.path("name").asString(), "timeNs" to it.path("timeUnixNano").asString().toLongOrNull(), "attributes" to attributes(it.path("attributes"))) },
                )
            }
        }
        synchronized(capture.spans) { capture.spans += received }
        if (received.isNotEmpty()) publish(capture.root)
    }

    /** OTLP key-value lists as a map; an AnyValue keeps its one set field. */
    private fun attributes(list: JsonNode): Map<String, Any?> = list.associate { it.path("key").asString() to anyValue(it.path("value")) }

    private fun anyValue(value: JsonNode): Any? {
        val (field, inner) = value.properties().firstOrNull() ?: return null
        return when (field) {
            "intValue" -> inner.asString().toLongOrNull()
            "doubleValue" -> inner.asDouble()
            "boolValue" -> inner.asBoolean()
            "arrayValue" -> inner.path("values").map { anyValue(it) }
            "kvlistValue" -> attributes(inner.path("values"))
            else -> inner.asString()
        }
    }

    private fun publish(root: Path) = revisions.update { it + (root to (it[root] ?: 0L) + 1) }

    // --- Captures of a root ---

    fun listCaptures(root: String): List<Map<String, Any?>> {
        val folder = folderOf(root)
        return captures.values.filter { it.root == folder }.sortedBy { it.startedAt }.map { it.summary() }
    }

    /** The revisions of [root]'s captures: the one now, then each new one. */
    fun rootEvents(root: String): Flow<Long> = folderOf(root).let { folder -> revisions.map { it[folder] ?: 0L }.distinctUntilChanged() }

    fun stopSession(root: String, id: String) {
        val capture = capture(root, id)
        if (capture.state == "stopped") return
        capture.state = "stopped"
        capture.close()
        publish(capture.root)
    }

    /** DELETE of a capture: stops it and forgets its spans. */
    fun deleteCapture(root: String, id: String): Map<String, Any?> {
        stopSession(root, id)
        captures.remove(id)
        return mapOf("deleted" to id)
    }

    fun closeAll() = captures.values.forEach { it.close() }

    // --- Queries over a capture's spans ---

    /** Services seen in the capture, with span, trace and error counts; [after] counts only later spans. */
    fun sessionServices(root: String, id: String, after: String?): Map<String, Any?> {
        val spans = spansAfter(capture(root, id), after)
        val services = spans.groupBy { it.service }.map { (name, list) ->
            mapOf("service" to name, "spans" to list.size, "traces" to list.map { it.traceId }.distinct().size, "errors" to list.count { it.error })
        }.sortedBy { it["service"] as String }
        return mapOf("services" to services, "next" to (spans.maxOfOrNull { it.seq } ?: after?.toLongOrNull() ?: 0L))
    }

    /** The capture's traces matching [query], ordered by start, a page at a time. */
    fun queryTraces(root: String, id: String, query: TraceQuery): Map<String, Any?> {
        val capture = capture(root, id)
        if (query.sourceRef != null && query.sourceRef != capture.sourceRef) return mapOf("traces" to emptyList<Any>(), "next" to null)
        val traces = capture.snapshot().groupBy { it.traceId }.map { (traceId, spans) -> traceSummary(traceId, spans) }
            .filter { trace ->
                (query.service == null || query.service in trace.services) &&
                    (query.fromNs == null || trace.endNs >= query.fromNs) &&
                    (query.toNs == null || trace.startNs <= query.toNs) &&
                    (query.minDurationNs == null || trace.durationNs >= query.minDurationNs) &&
                    (!query.errors || trace.errors > 0)
            }
            .sortedWith(compareBy({ it.startNs }, { it.traceId }))
        val from = query.after?.let { after -> traces.indexOfFirst { it.traceId == after } + 1 } ?: 0
        val page = traces.drop(from).take(PAGE)
        return mapOf("traces" to page, "next" to if (from + page.size < traces.size) page.last().traceId else null)
    }

    data class TraceSummary(
        val traceId: String, val name: String, val rootService: String, val services: List<String>,
        val startNs: Long, val endNs: Long, val durationNs: Long, val spans: Int, val errors: Int,
    )

    private fun traceSummary(traceId: String, spans: List<StoredSpan>): TraceSummary {
        val ids = spans.map { it.spanId }.toSet()
        // The root is the span without a parent here; a trace whose root has not arrived yet shows its earliest span.
        val top = spans.filter { it.parentSpanId == null || it.parentSpanId !in ids }.minByOrNull { it.startNs } ?: spans.first()
        val start = spans.minOf { it.startNs }
        val end = spans.maxOf { it.endNs }
        return TraceSummary(traceId, top.name, top.service, spans.map { it.service }.distinct().sorted(), start, end, end - start, spans.size, spans.count { it.error })
    }

    /** One trace's spans in start order; [after] (a span cursor) sends only spans received since. 404 when the trace is unknown. */
    fun traceById(root: String, id: String, trace: String, after: String?): Map<String, Any?> {
        val capture = capture(root, id)
        val all = capture.snapshot().filter { it.traceId == trace }
        if (all.isEmpty()) throw ApiException(404, "No trace $trace in capture $id.", "NOT_FOUND")
        val spans = spansAfter(all, after).sortedBy { it.startNs }
        return mapOf("trace" to traceSummary(trace, all), "spans" to spans.map { it.brief() }, "next" to all.maxOf { it.seq })
    }

    /** One span whole: attributes, events, its parent and children; [snapshot] picks one attribute's value. */
    fun getSpanSnapshot(root: String, id: String, trace: String, span: String, snapshot: String?): Map<String, Any?> {
        val spans = capture(root, id).snapshot().filter { it.traceId == trace }
        val found = spans.firstOrNull { it.spanId == span } ?: throw ApiException(404, "No span $span in trace $trace.", "NOT_FOUND")
        val value = snapshot?.let { key ->
            if (key !in found.attributes) throw ApiException(404, "The span has no attribute $key.", "NOT_FOUND")
            found.attributes[key]
        }
        return mapOf(
            "span" to found, "parent" to spans.firstOrNull { it.spanId == found.parentSpanId }?.brief(),
            "children" to spans.filter { it.parentSpanId == span }.map { it.brief() }, "snapshot" to value,
        )
    }

    /** The capture's time range cut into [buckets]: spans and errors per bucket. */
    fun getBuckets(root: String, id: String, sourceRef: String?, service: String?, buckets: Int): Map<String, Any?> {
        if (buckets !in 1..MAX_BUCKETS) throw ApiException(400, "buckets must be between 1 and $MAX_BUCKETS.")
        val spans = filtered(capture(root, id), sourceRef, service)
        if (spans.isEmpty()) return mapOf("fromNs" to null, "widthNs" to 0L, "buckets" to emptyList<Any>())
        val from = spans.minOf { it.startNs }
        val width = ((spans.maxOf { it.startNs } - from) / buckets + 1).coerceAtLeast(1)
        val counts = Array(buckets) { intArrayOf(0, 0) }
        spans.forEach { span -> counts[((span.startNs - from) / width).toInt().coerceAtMost(buckets - 1)].also { it[0]++; if (span.error) it[1]++ } }
        return mapOf("fromNs" to from, "widthNs" to width, "buckets" to counts.mapIndexed { i, c -> mapOf("startNs" to from + i * width, "spans" to c[0], "errors" to c[1]) })
    }

    /** Points for a latency chart: each span's start, duration and outcome. */
    fun getPoints(root: String, id: String, sourceRef: String?, service: String?): List<Map<String, Any?>> =
        filtered(capture(root, id), sourceRef, service).sortedBy { it.startNs }
            .map { mapOf("traceId" to it.traceId, "spanId" to it.spanId, "name" to it.name, "startNs" to it.startNs, "durationNs" to it.durationNs, "error" to it.error) }

    /** Operations (span names) of a service with counts and latency percentiles; an empty service means all. */
    fun getOperations(root: String, id: String, sourceRef: String, service: String): List<Map<String, Any?>> =
        filtered(capture(root, id), sourceRef.ifEmpty { null }, service.ifEmpty { null })
            .groupBy { it.service to it.name }
            .map { (key, spans) ->
                val durations = spans.map { it.durationNs }.sorted()
                mapOf(
                    "service" to key.first, "operation" to key.second, "count" to spans.size, "errors" to spans.count { it.error },
                    "p50Ns" to percentile(durations, 50), "p95Ns" to percentile(durations, 95), "maxNs" to durations.last(),
                )
            }
            .sortedByDescending { it["count"] as Int }

    /** Service dependencies: a child span of another service is one call from its parent's service. */
    fun getDependencies(root: String, id: String): List<Map<String, Any?>> {
        val spans = capture(root, id).snapshot()
        val byId = spans.associateBy { it.traceId to it.spanId }
        return spans.mapNotNull { child ->
            val parent = child.parentSpanId?.let { byId[child.traceId to it] } ?: return@mapNotNull null
            if (parent.service == child.service) null else (parent.service to child.service) to child.error
        }.groupBy({ it.first }, { it.second })
            .map { (edge, errors) -> mapOf("from" to edge.first, "to" to edge.second, "calls" to errors.size, "errors" to errors.count { it }) }
    }

    private fun percentile(sorted: List<Long>, p: Int): Long = sorted[((sorted.size - 1) * p + 50) / 100]

    private fun filtered(capture: Capture, sourceRef: String?, service: String?): List<StoredSpan> =
        if (sourceRef != null && sourceRef != capture.sourceRef) emptyList()
        else capture.snapshot().filter { service == null || it.service == service }

    private fun spansAfter(capture: Capture, after: String?) = spansAfter(capture.snapshot(), after)

    private fun spansAfter(spans: List<StoredSpan>, after: String?): List<StoredSpan> {
        val cursor = after?.let { it.toLongOrNull() ?: throw ApiException(400, "after must be a span cursor (a number).") } ?: return spans
        return spans.filter { it.seq > cursor }
    }

    private fun StoredSpan.brief() = mapOf(
        "spanId" to spanId, "parentSpanId" to parentSpanId, "name" to name, "service" to service, "kind" to kind,
        "startNs" to startNs, "durationNs" to durationNs, "error" to error,
    )

    // --- Discovery, instrumentation and the outside sources ---

    /** What can be captured from [root]: its saved runners (not groups), clusters and AWS connections. */
    suspend fun discover(root: String, fresh: Boolean): Map<String, Any?> {
        val folder = folderOf(root)
        // Runner configurations are read from their store on each call, so every look is fresh; [fresh] changes nothing.
        val runners = runner.listConfigurations(folder).filter { it.definition.launch.mode != "group" }
            .map { mapOf("id" to it.id, "name" to it.definition.name, "cwd" to it.definition.cwd) }
        return mapOf("runners" to runners, "clusters" to TraceHosts.kubeContexts(), "awsConnections" to TraceHosts.awsConnections())
    }

    /** OpenTelemetry SDKs the project's build files declare, per ecosystem found in [root]. */
    suspend fun listInstrumentation(root: String): List<Map<String, Any?>> = withContext(Dispatchers.IO) {
        val folder = folderOf(root)
        INSTRUMENTATION.mapNotNull { (id, file, marker) ->
            val path = folder.resolve(file)
            if (!Files.isRegularFile(path)) null
            else mapOf("id" to id, "file" to file, "installed" to Files.readString(path).contains(marker), "package" to marker)
        }
    }

    /** Adding an SDK needs the language's package registry, which cannot be reached from here. */
    suspend fun installInstrumentation(root: String, id: String): Map<String, Any?> {
        val entry = listInstrumentation(root).firstOrNull { it["id"] == id } ?: throw ApiException(404, "No $id build file in $root.", "NOT_FOUND")
        if (entry["installed"] == true) return entry
        throw ApiException(503, "Installing ${entry["package"]} needs its package registry, which is not reachable.", "UNAVAILABLE")
    }

    fun getProfile(root: String, context: String, profile: String?): List<KubeTraceBackend> {
        folderOf(root)
        return TraceHosts.traceBackends(context, profile)
    }

    fun traceKube(root: String, context: String, profile: String?, backend: KubeTraceBackend): Any {
        folderOf(root)
        TraceHosts.kubeUnavailable(context)
    }

    fun diagnoseKube(root: String, context: String, profile: String?, namespace: String?, kind: String?, name: String?): Any {
        folderOf(root)
        TraceHosts.kubeUnavailable(context)
    }

    fun captureKube(root: String, request: StartKubeCapture): Any {
        folderOf(root)
        TraceHosts.kubeUnavailable(request.context)
    }

    fun listXrayServices(root: String, connection: String, region: String): Any {
        folderOf(root)
        TraceHosts.xrayUnavailable(connection)
    }

    fun captureXray(root: String, request: StartXRayCapture): Any {
        folderOf(root)
        TraceHosts.xrayUnavailable(request.connection)
    }

    private fun folderOf(root: String): Path {
        val path = runCatching { Path.of(root).toAbsolutePath().normalize() }.getOrNull()
        if (path == null || !Files.isDirectory(path)) throw ApiException(404, "The folder $root does not exist.", "NOT_FOUND")
        return path
    }

    private fun capture(root: String, id: String): Capture =
        captures[id]?.takeIf { it.root == folderOf(root) } ?: throw ApiException(404, "No capture $id in $root.", "NOT_FOUND")

    private companion object {
        const val MAX_EXPORT_BYTES = 8 * 1024 * 1024
        const val PAGE = 200
        const val MAX_BUCKETS = 1_000
        val KINDS = mapOf("0" to "UNSPECIFIED", "1" to "INTERNAL", "2" to "SERVER", "3" to "CLIENT", "4" to "PRODUCER", "5" to "CONSUMER")

        /** Build file, and the OpenTelemetry SDK name it mentions once the SDK is in. */
        val INSTRUMENTATION = listOf(
            Triple("node", "package.json", "@opentelemetry/sdk-node"),
            Triple("python", "requirements.txt", "opentelemetry-sdk"),
            Triple("python", "pyproject.toml", "opentelemetry-sdk"),
            Triple("go", "go.mod", "go.opentelemetry.io/otel/sdk"),
            Triple("maven", "pom.xml", "opentelemetry-sdk"),
            Triple("gradle", "build.gradle.kts", "opentelemetry-sdk"),
        )
    }
}

// --- The call helpers the observability handlers use ---

/** A query or path parameter that must be there (the handlers' name for [requireParameter]). */
fun ApplicationCall.param(name: String): String = requireParameter(name)

fun ResponseWriter.param(call: ApplicationCall, name: String): String = call.requireParameter(name)

/** The folder a call names under [name]. */
fun ResponseWriter.rootOf(call: ApplicationCall, name: String): String = call.requireParameter(name)

/** The body as [T] (the handlers' `(call)` form). */
suspend inline fun <reified T> ResponseWriter.receive(call: ApplicationCall): T = call.receive(T::class.java)

fun Parameters.getLongParam(name: String): Long? = RequestParams.getLongParam(this, name)

fun Parameters.longParam(name: String): Long? = RequestParams.getLongParam(this, name)

/** Sends [frames] through [session]'s outbox (ending when the client leaves); the job ends with them. */
fun collectIn(session: OutboxSession, frames: Flow<SseEvent>): Job {
    session.startPump(frames)
    return session.launch { session.awaitPump() }
}


fun Route.webSocketRoute(path: String, policy: com.altatix.websocket.OutboxPolicy, collector: RootEventsCollector) =
    webSocketRoute(path, policy) { collector.runWith(this) }

/** A handler on the route's own path. */
fun Route.get(handler: RoutingHandler) = get { handler.handle(this) }

fun Route.delete(handler: RoutingHandler) = delete { handler.handle(this) }
