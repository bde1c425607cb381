package app.routes

import com.altatix.client.Json
import com.altatix.client.response.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.plugins.statuspages.StatusPagesConfig
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.header
import io.ktor.server.response.respond as ktorRespond
import io.ktor.server.response.respondTextWriter
import io.ktor.util.pipeline.PipelinePhase
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.flow.Flow
import kotlinx.io.readByteArray
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/** Request bodies larger than this are refused unless a route names its own limit. */
const val DEFAULT_BODY_LIMIT = 1_048_576

/** Answers [value] as JSON with status 200. */
suspend fun ApplicationCall.respond(value: Any?) = respond(value, 200)

/** Answers [body] as JSON with [status]. */
suspend fun ApplicationCall.respond(body: Any?, status: Int) =
    respondBytes(status, "application/json; charset=utf-8", Json.mapper.writeValueAsBytes(body))

/** Answers plain [text] with [status]. */
suspend fun ApplicationCall.respond(status: Int, text: String?) =
    respondBytes(status, "text/plain; charset=utf-8", text.orEmpty().toByteArray())

suspend fun ApplicationCall.respondBytes(statusCode: Int, contentType: String, bytes: ByteArray) =
    ktorRespond(BytesContent(bytes, ContentType.parse(contentType), HttpStatusCode.fromValue(statusCode)))

/** Bytes as a readable channel, so that PartialContent can answer a Range with part of them. */
private class BytesContent(
    private val bytes: ByteArray,
    override val contentType: ContentType,
    override val status: HttpStatusCode,
) : OutgoingContent.ReadChannelContent() {
    override val contentLength: Long get() = bytes.size.toLong()

    override fun readFrom(): ByteReadChannel = ByteReadChannel(bytes)
}

@JvmName("respondBytesOf")
suspend fun respondBytes(call: ApplicationCall, status: Int, contentType: String, bytes: ByteArray) =
    call.respondBytes(status, contentType, bytes)

/** The request path, without the query. */
fun requestPath(call: ApplicationCall): String = call.request.path()

/** A query parameter, or "" when it is absent. */
fun ApplicationCall.queryParam(name: String): String = request.queryParameters[name].orEmpty()

/** Reads the body as [type], refusing more than [limit] bytes (413) and unreadable JSON (400). */
suspend fun <T> ApplicationCall.receive(type: Class<T>, limit: Int = DEFAULT_BODY_LIMIT): T {
    val bytes = receiveBytes(limit)
    return try {
        Json.mapper.readValue(bytes, type) ?: throw HttpException(400, "The request body is empty.")
    } catch (e: JacksonException) {
        throw HttpException(400, "The request body is not valid JSON for this call.")
    }
}

/** The body as [T], within the default limit. */
suspend inline fun <reified T> ApplicationCall.receive(): T = receive(T::class.java)

/** Reads the body as a JSON tree, refusing more than [limit] bytes. */
suspend fun ApplicationCall.receiveJsonTree(limit: Int): JsonNode = receive(JsonNode::class.java, limit)

/** The raw body, at most [limit] bytes: a larger one is refused before it is read whole. */
suspend fun ApplicationCall.receiveBytes(limit: Int): ByteArray {
    val declared = request.header(HttpHeaders.ContentLength)?.toLongOrNull()
    if (declared != null && declared > limit) throw HttpException(413, "The request body is larger than $limit bytes.")
    val bytes = receiveChannel().readRemaining(limit + 1L).readByteArray()
    if (bytes.size > limit) throw HttpException(413, "The request body is larger than $limit bytes.")
    return bytes
}

// The routes call the same two jobs, reading a JSON body and answering JSON, by several names.

suspend fun ApplicationCall.respondJson(value: Any?) = respond(value)

suspend fun ApplicationCall.respondBody(value: Any?) = respond(value)

suspend fun ApplicationCall.respondResult(value: Any?) = respond(value)

suspend fun ApplicationCall.respondValue(value: Any?) = respond(value)

suspend fun ApplicationCall.respondList(value: List<*>) = respond(value)

suspend fun <T> ApplicationCall.receiveJson(type: Class<T>, limit: Int = DEFAULT_BODY_LIMIT): T = receive(type, limit)

suspend fun <T> ApplicationCall.receiveBody(type: Class<T>, limit: Int = DEFAULT_BODY_LIMIT): T = receive(type, limit)

suspend fun <T> ApplicationCall.receiveWithLimit(type: Class<T>, limit: Int): T = receive(type, limit)

suspend fun <T> ApplicationCall.receiveLimited(type: Class<T>, limit: Int): T = receive(type, limit)

@JvmName("receiveOf")
suspend fun <T> receive(call: ApplicationCall, type: Class<T>, limit: Int = DEFAULT_BODY_LIMIT): T = call.receive(type, limit)

@JvmName("receiveOfType")
suspend inline fun <reified T> receive(call: ApplicationCall): T = call.receive(T::class.java)

@JvmName("respondOf")
suspend fun respond(call: ApplicationCall, value: Any?) = call.respond(value)

@JvmName("respondJsonOf")
suspend fun respondJson(call: ApplicationCall, value: Any?) = call.respond(value)

/** The body as a JSON tree, at most [maxBytes]. */
suspend fun receiveJson(call: ApplicationCall, maxBytes: Int = DEFAULT_BODY_LIMIT): JsonNode = call.receiveJsonTree(maxBytes)

/** A query or path parameter, or "" when it is absent. */
fun ApplicationCall.parameter(name: String): String = parameters[name] ?: queryParam(name)

@JvmName("parameterOf")
fun parameter(call: ApplicationCall, name: String): String = call.parameter(name)

/** A parameter that must be there: 400 when it is absent or blank. */
fun ApplicationCall.requireParameter(name: String): String =
    parameter(name).ifBlank { throw HttpException(400, "The parameter $name is missing.") }

/** Writes server-sent events to a `text/event-stream` answer. */
class EventSink(private val writer: Writer) {
    /** Sends [data] as JSON under the event [name], at once; an [id] is the cursor a reconnect sends back. */
    fun send(name: String, data: Any?, id: String? = null) {
        if (id != null) writer.write("id: $id\n")
        writer.write("event: $name\ndata: ${Json.mapper.writeValueAsString(data)}\n\n")
        writer.flush()
    }

    fun sendEvent(name: String, data: Any?) = send(name, data)

    /** A comment line, which clients ignore: it keeps an idle stream from being closed on the way. */
    fun sendKeepAlive() {
        writer.write(": keep-alive\n\n")
        writer.flush()
    }
}

/** Answers with a stream of server-sent events that [block] writes; the answer ends with it. */
suspend fun stream(call: ApplicationCall, block: suspend (EventSink) -> Unit) {
    call.response.header(HttpHeaders.CacheControl, "no-cache")
    call.respondTextWriter(ContentType.Text.EventStream) { block(EventSink(this)) }
}

/**
 * The `(call, …)` forms of the helpers above, and the server's HTTP setup. The routes call one or
 * the other; both do the same.
 */
object ResponseWriter {
    suspend fun respond(call: ApplicationCall, value: Any?) = call.respond(value)

    suspend fun send(call: ApplicationCall, value: Any?) = call.respond(value)

    suspend fun respondJson(call: ApplicationCall, value: Any?) = call.respond(value)

    suspend fun receive(call: ApplicationCall, limit: Int): JsonNode = call.receiveJsonTree(limit)

    suspend fun <T> receive(call: ApplicationCall, type: Class<T>, bodyLimit: Int = DEFAULT_BODY_LIMIT): T =
        call.receive(type, bodyLimit)

    suspend fun receiveBody(call: ApplicationCall, maxBytes: Int = 8_192): JsonNode = call.receiveJsonTree(maxBytes)

    fun queryParam(call: ApplicationCall, name: String): String = call.queryParam(name)

    /** Streams each item of [flow] as server-sent events written by [emitter]. */
    suspend fun <T> respondStream(context: ApplicationCall, flow: Flow<T>, emitter: (EventSink, T) -> Unit) =
        stream(context) { sink -> flow.collect { emitter(sink, it) } }

    /**
     * Installs CORS for [origins], the status pages ([statusPages] plus the catch-alls below) and,
     * for a GET that no route answers, [fallback]. Failures no handler knows are logged to
     * `errors.log` in [store] and answered 500.
     */
    fun install(
        app: Application,
        store: Path,
        mapper: ObjectMapper,
        origins: Collection<String>,
        statusPages: (StatusPagesConfig) -> Unit,
        fallback: suspend (ApplicationCall) -> Unit,
    ) {
        app.install(CORS) {
            origins.forEach { origin ->
                val (scheme, host) = origin.split("://", limit = 2).let { it.first() to it.getOrElse(1) { "" } }
                allowHost(host, schemes = listOf(scheme))
            }
            allowHeader(HttpHeaders.ContentType)
            allowMethod(HttpMethod.Put)
            allowMethod(HttpMethod.Delete)
        }
        app.install(StatusPages) {
            statusPages(this)
            // Routes validate their input with require(), which throws IllegalArgumentException.
            exception<IllegalArgumentException> { call, cause ->
                if (!call.response.isCommitted) call.respond(ErrorResponse(code = "BAD_REQUEST", message = cause.message), 400)
            }
            exception<Throwable> { call, cause ->
                // A call cancelled because the server stops or the client left (an open socket) is no failure.
                if (cause !is kotlin.coroutines.cancellation.CancellationException) logFailure(store, call, cause)
                if (!call.response.isCommitted) {
                    call.respondBytes(500, "application/json; charset=utf-8", mapper.writeValueAsBytes(ErrorResponse(code = "INTERNAL", message = cause.message)))
                }
            }
        }
        // A GET that no route answered reaches this phase, which runs just before the engine's 404.
        val unanswered = PipelinePhase("Unanswered")
        app.insertPhaseBefore(ApplicationCallPipeline.Fallback, unanswered)
        app.intercept(unanswered) {
            if (call.response.status() == null && call.request.httpMethod == HttpMethod.Get) fallback(call)
        }
    }

    private fun logFailure(store: Path, call: ApplicationCall, cause: Throwable) {
        runCatching {
            Files.createDirectories(store)
            val entry = "${java.time.Instant.now()} ${call.request.httpMethod.value} ${call.request.path()}\n${cause.stackTraceToString()}\n"
            Files.writeString(store.resolve("errors.log"), entry, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        }
    }
}

/** ResponseWriter's other name, as AnalyticsRoutes calls it, with a typed body read. */
object ResponseSender {
    suspend fun respond(call: ApplicationCall, value: Any?) = call.respond(value)

    suspend inline fun <reified T> receive(call: ApplicationCall, limit: Int): T = call.receive(T::class.java, limit)
}

/** A query or path parameter as a String, empty when absent (BoardRoutes' name for [parameter]). */
fun ApplicationCall.stringParam(name: String): String = parameter(name)
// The `(call, name)` forms the AI routes use.

@JvmName("receiveOfTypeLimited")
suspend inline fun <reified T> receive(call: ApplicationCall, limit: Int): T = call.receive(T::class.java, limit)

@JvmName("queryParamOf")
fun queryParam(call: ApplicationCall, name: String): String = call.queryParam(name)

/** A request header, or null when it is absent. */
fun header(call: ApplicationCall, name: String): String? = call.request.header(name)

/** Streams each item of [flow] as server-sent events written by [emitter]. */
suspend fun <T> streamEvents(call: ApplicationCall, flow: Flow<T>, emitter: (EventSink, T) -> Unit) =
    ResponseWriter.respondStream(call, flow, emitter)
