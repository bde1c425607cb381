/*
 * Sends HTTP requests for the API client and keeps its state in JSON files. HttpApiSender turns an
 * ApiClientSend into a JDK HTTP call and an ApiExchange. RequestService fills in {{variables}} and
 * the target address before passing requests to its sender, records each exchange in a capped
 * history, and streams collection runs as RunEvents. Collections, environments, targets, history
 * and runs each live in one file under storeOf() and are read and rewritten whole. One Mutex
 * serialises the read-modify-write steps, and every write goes to a temporary file that is then
 * moved into place.
 */
package app.routes

import com.altatix.apiclient.SendTo
import com.altatix.client.Json
import com.altatix.client.apiclient.ApiClientRun
import com.altatix.client.apiclient.ApiClientSend
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.ApiEnvironment
import com.altatix.client.apiclient.ApiEnvironments
import com.altatix.client.apiclient.RunEvent
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.UUID
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode
import tools.jackson.module.kotlin.readValue

/** The handle [ProgressTracker.begin] returns, under the name the runner's app starter imports. */
typealias ProgressHandle = ProgressTracker.Handle

/** One request as sent and what came back: a history entry and a run's result. */
data class ApiExchange(
    val id: String,
    val at: Long,
    val name: String?,
    val method: String,
    val url: String,
    val requestHeaders: Map<String, String>,
    val requestBody: String?,
    val status: Int? = null,
    val responseHeaders: Map<String, String> = emptyMap(),
    val responseBody: String = "",
    val durationMs: Long = 0,
    val error: String? = null,
)

/** Where relative URLs go for an environment ("" when none is named), and the address that is now. */
data class ApiTarget(val environment: String?, val sendTo: SendTo, val url: String?)

/** A finished collection run. */
data class ApiRunResult(
    val id: String,
    val collection: String,
    val name: String,
    val environment: String?,
    val startedAt: Long,
    val endedAt: Long,
    val results: List<ApiExchange>,
)

/** Sends one request whose URL is absolute and whose variables are filled in. */
fun interface ApiSender {
    suspend fun send(send: ApiClientSend): ApiExchange
}

/** Sends over HTTP with the JDK client; a failure to connect is an exchange with an [ApiExchange.error]. */
class HttpApiSender(private val timeout: Duration = Duration.ofSeconds(30)) : ApiSender {
    /**
     * Redirects are not followed, so a 3xx response comes back as the exchange itself; this
     * 5-second connect timeout is separate from the per-request timeout.
     */
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build()

    override suspend fun send(send: ApiClientSend): ApiExchange {
        val started = System.currentTimeMillis()
        // The request side is built once, and both the success and the failure paths copy it, so
        // every exchange carries an id, a start time and the request as sent, with its method
        // upper-cased.
        val base = ApiExchange(UUID.randomUUID().toString(), started, send.name, send.method.uppercase(), send.url, send.headers, send.body)
        return try {
            // A malformed URL or an unsupported scheme throws here and ends in the catch below as
            // an exchange with an error.
            val builder = HttpRequest.newBuilder(URI(send.url)).timeout(timeout)
            // The JDK client sets these itself and refuses them as headers.
            send.headers.filterKeys { it.lowercase() !in RESTRICTED }.forEach { (k, v) -> builder.header(k, v) }
            val body = send.body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()
            val response = client.sendAsync(builder.method(base.method, body).build(), HttpResponse.BodyHandlers.ofString()).await()
            // Repeated response headers are joined into one value, e.g. two Set-Cookie lines
            // become "a=1, b=2".
            base.copy(
                status = response.statusCode(),
                responseHeaders = response.headers().map().mapValues { it.value.joinToString(", ") },
                responseBody = response.body(),
                durationMs = System.currentTimeMillis() - started,
            )
        } catch (e: Exception) {
            // Cancellation is rethrown so that it stops the caller instead of being saved as a
            // failed exchange.
            if (e is kotlinx.coroutines.CancellationException) throw e
            // Some exceptions carry no message; the class name, such as ConnectException, then
            // stands in as the error.
            base.copy(durationMs = System.currentTimeMillis() - started, error = e.message ?: e.javaClass.simpleName)
        }
    }

    private companion object {
        /**
         * Compared in lower case, so "Content-Length" and "Host" are dropped whatever their
         * spelling.
         */
        val RESTRICTED = setOf("host", "content-length", "connection", "expect", "upgrade")
    }
}

/**
 * The API client of the open folder: collections, environments, targets, history and runs are JSON
 * files in the folder's `requests` store ([storeOf]); requests go to the user's app over HTTP.
 */
class RequestService(
    private val storeOf: () -> Path,
    private val urlProvider: UrlProvider,
    private val sender: ApiSender = HttpApiSender(),
) {
    /**
     * The Mutex is not reentrant: code already inside withLock must call readNow, writeNow and
     * readTargets, never read or write, or it would wait on itself.
     */
    private val lock = Mutex()

    // Environments and targets

    suspend fun environments(): ApiEnvironments = ApiEnvironments(read(ENVIRONMENTS))

    suspend fun saveEnvironments(environments: List<ApiEnvironment>): ApiEnvironments {
        // A blank name is rejected before anything is written; among duplicate names, distinctBy
        // keeps the first.
        if (environments.any { it.name.isBlank() }) throw StatusException(422, "Each environment needs a name.")
        write(ENVIRONMENTS, environments.distinctBy { it.name })
        return environments()
    }

    /** Forgets the named environment and its target, or every one when none is named. */
    suspend fun clearEnvironment(envName: String?): ApiEnvironments {
        lock.withLock {
            // With no name, every environment is dropped; otherwise only the one of that name is.
            val kept = if (envName == null) emptyList() else readNow<ApiEnvironment>(ENVIRONMENTS).filter { it.name != envName }
            writeNow(ENVIRONMENTS, kept)
            // Targets are keyed by environment name, so removing that key forgets its saved choice
            // as well.
            val targets = if (envName == null) emptyMap() else readTargets() - envName
            writeTargetsNow(targets)
        }
        return environments()
    }

    /**
     * Where relative URLs go: the choice saved for the environment, else its baseUrl when it has
     * one, else the running app.
     */
    suspend fun getTarget(envName: String?): ApiTarget {
        // An unknown environment name fails with 404 here, before the targets are read; no name
        // means the key "".
        val env = envName?.let { name -> environment(name) }
        // Example: with no saved choice and an environment whose baseUrl is set, this gives
        // BASE_URL; without a baseUrl it gives RUNNING_APP.
        val sendTo = lock.withLock { readTargets() }[envName.orEmpty()]
            ?: if (env?.baseUrl != null) SendTo.BASE_URL else SendTo.RUNNING_APP
        val url = when (sendTo) {
            SendTo.RUNNING_APP -> urlProvider.runningUrl()
            // With no environment named, BASE_URL yields a null url.
            SendTo.BASE_URL -> env?.baseUrl
            SendTo.SUGGESTION -> urlProvider.suggestedUrl()
        }
        return ApiTarget(envName, sendTo, url)
    }

    suspend fun setTarget(envName: String?, sendTo: SendTo): ApiTarget {
        // Checks that the environment exists, so an unknown name fails with 404 before anything is
        // saved.
        envName?.let { environment(it) }
        lock.withLock { writeTargetsNow(readTargets() + (envName.orEmpty() to sendTo)) }
        return getTarget(envName)
    }

    private suspend fun environment(name: String): ApiEnvironment =
        read<ApiEnvironment>(ENVIRONMENTS).firstOrNull { it.name == name } ?: throw StatusException(404, "There is no environment $name.")

    // Collections

    suspend fun collections(): List<ApiCollection> = read(COLLECTIONS)

    /** Saves [collection] under its id (a new one when it has none), its requests given ids too. */
    suspend fun saveCollection(collection: ApiCollection): ApiCollection {
        if (collection.name.isBlank()) throw StatusException(422, "Name the collection.")
        // Blank ids count as missing, so a collection or request with id "" is given a fresh UUID.
        val saved = collection.copy(
            id = collection.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            requests = collection.requests.map { it.copy(id = it.id?.takeIf { id -> id.isNotBlank() } ?: UUID.randomUUID().toString()) },
        )
        // The old entry with the same id is removed and the saved one is appended, which moves it
        // to the end of the list.
        lock.withLock { writeNow(COLLECTIONS, readNow<ApiCollection>(COLLECTIONS).filter { it.id != saved.id } + saved) }
        return saved
    }

    private suspend fun collection(id: String): ApiCollection =
        collections().firstOrNull { it.id == id } ?: throw StatusException(404, "There is no collection $id.")

    // Sending

    /** Sends one request with its environment's variables and target, and keeps it in the history. */
    suspend fun send(send: ApiClientSend): ApiExchange = record(sender.send(resolve(send, emptyMap())))

    /**
     * [send] ready to go: `{{name}}` replaced by the environment's variables, then [collectionVars],
     * then `baseUrl` as the target; a relative URL put after the target's address.
     */
    private suspend fun resolve(send: ApiClientSend, collectionVars: Map<String, String>): ApiClientSend {
        if (send.url.isBlank()) throw StatusException(422, "The request has no URL.")
        val env = send.environment?.let { environment(it) }
        val target = getTarget(send.environment)
        // In a Kotlin map sum the later entries win, so an environment variable overrides a
        // collection variable of the same name, and the target's address overrides any variable
        // called baseUrl.
        val vars = collectionVars + env?.variables.orEmpty() + listOfNotNull(target.url?.let { "baseUrl" to it })
        // Names are trimmed, so {{ host }} matches host; an unknown name such as {{token}} is left
        // in the text as written.
        fun fill(text: String) = VARIABLE.replace(text) { m -> vars[m.groupValues[1].trim()] ?: m.value }
        val url = fill(send.url).let { url ->
            if (url.startsWith("http://") || url.startsWith("https://")) url
            else target.url?.trimEnd('/')?.plus("/" + url.trimStart('/'))
                ?: throw StatusException(409, "Nothing to send ${send.url} to: start the app or set the environment's baseUrl.")
        }
        // Header names are filled too; if two names become equal after filling, associate keeps
        // the last one.
        return send.copy(url = url, headers = send.headers.entries.associate { fill(it.key) to fill(it.value) }, body = send.body?.let(::fill))
    }

    // History

    suspend fun history(limit: Int): List<ApiExchange> = read<ApiExchange>(HISTORY).let { if (limit > 0) it.take(limit) else it }

    suspend fun historyItem(id: String): ApiExchange =
        read<ApiExchange>(HISTORY).firstOrNull { it.id == id } ?: throw StatusException(404, "There is no history entry $id.")

    suspend fun clearHistory() = write(HISTORY, emptyList<ApiExchange>())

    /** Newest first; the oldest fall off past [HISTORY_SIZE]. */
    private suspend fun record(exchange: ApiExchange): ApiExchange {
        // The new exchange goes first and the list is cut to HISTORY_SIZE, so entry 501 and older
        // are dropped.
        lock.withLock { writeNow(HISTORY, (listOf(exchange) + readNow<ApiExchange>(HISTORY)).take(HISTORY_SIZE)) }
        return exchange
    }

    // Runs

    /** Streams the collection's requests sent one after another; the result is kept as a run. */
    suspend fun run(run: ApiClientRun): Flow<RunEvent> {
        // The collection and the chosen request ids are looked up before the flow is built, so an
        // unknown one fails when run is called rather than when the stream is collected.
        val collection = collection(run.collection)
        val requests = if (run.requests.isEmpty()) collection.requests else run.requests.map { id ->
            collection.requests.firstOrNull { it.id == id } ?: throw StatusException(404, "The collection has no request $id.")
        }
        val runId = UUID.randomUUID().toString()
        // The flow is cold: nothing is sent until it is collected, and collecting it again sends
        // everything again under the same runId.
        return flow {
            val startedAt = System.currentTimeMillis()
            emit(RunEvent("started", runId, name = collection.name, total = requests.size))
            val results = requests.map { request ->
                val exchange = try {
                    // Requests go out one at a time in order; the run's environment, when given,
                    // replaces each request's own, and every exchange also enters the history.
                    record(sender.send(resolve(request.copy(environment = run.environment ?: request.environment), collection.variables)))
                } catch (e: StatusException) {
                    ApiExchange(UUID.randomUUID().toString(), System.currentTimeMillis(), request.name, request.method, request.url, request.headers, request.body, error = e.message)
                }
                // A failed event means no response at all; a 500 still emits "response", with
                // passed false.
                val failed = exchange.error != null
                emit(
                    RunEvent(
                        if (failed) "failed" else "response", runId, request.id, request.name, exchange.method, exchange.url,
                        exchange.status, exchange.durationMs, exchange.responseBody.takeIf { !failed }, exchange.error, passed(exchange),
                    ),
                )
                exchange
            }
            val result = ApiRunResult(runId, collection.id.orEmpty(), collection.name, run.environment, startedAt, System.currentTimeMillis(), results)
            // The run is saved only once every request is done, keeping the RUN_COUNT newest.
            lock.withLock { writeNow(RUNS, (listOf(result) + readNow<ApiRunResult>(RUNS)).take(RUN_COUNT)) }
            // The failed count uses passed, so responses with status 400 or above count as failed
            // as well as errors.
            emit(RunEvent("finished", runId, name = collection.name, total = results.size, failed = results.count { !passed(it) }))
        }
    }

    suspend fun runs(): List<ApiRunResult> = read(RUNS)

    suspend fun getRun(id: String): ApiRunResult = runs().firstOrNull { it.id == id } ?: throw StatusException(404, "There is no run $id.")

    /** The run as a JUnit report: one test case per request, failed when it did not pass. */
    suspend fun getRunJunit(id: String): String {
        val run = getRun(id)
        // Durations are milliseconds turned into seconds, e.g. 1500 ms gives time="1.5".
        val cases = run.results.joinToString("") { r ->
            val name = xml(r.name ?: "${r.method} ${r.url}")
            val failure = if (passed(r)) "" else "<failure message=\"${xml(r.error ?: "HTTP ${r.status}")}\"/>"
            "  <testcase classname=\"${xml(run.name)}\" name=\"$name\" time=\"${r.durationMs / 1000.0}\">$failure</testcase>\n"
        }
        val failures = run.results.count { !passed(it) }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testsuite name=\"${xml(run.name)}\" tests=\"${run.results.size}\" " +
            "failures=\"$failures\" time=\"${(run.endedAt - run.startedAt) / 1000.0}\">\n$cases</testsuite>\n"
    }

    /**
     * A missing status counts as 600 so it fails; e.g. 399 passes and 400 fails.
     */
    private fun passed(exchange: ApiExchange) = exchange.error == null && (exchange.status ?: 600) < 400

    /**
     * The ampersand is replaced first so that the entities added afterwards are not escaped again.
     */
    private fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    // Postman

    /** Saves a Postman v2 collection (folders flattened) as a collection. */
    suspend fun importPostman(text: String): ApiCollection {
        val root = Json.mapper.readTree(text)
        // Only the top-level item array is required; path returns a missing node rather than null,
        // so the other fields fall back to defaults.
        if (!root.path("item").isArray) throw StatusException(422, "This is not a Postman collection: it has no item list.")
        val requests = mutableListOf<ApiClientSend>()
        fun walk(items: JsonNode) {
            for (item in items) {
                // Any item with its own item list is treated as a folder and walked, and its
                // requests are added in order to one flat list.
                if (item.has("item")) walk(item.path("item")) else item.get("request")?.let { r ->
                    val url = r.path("url").let { if (it.isString) it.asString() else it.path("raw").asString("") }
                    // Disabled headers are dropped; among repeated keys, associate keeps the last.
                    val headers = r.path("header").filter { !it.path("disabled").asBoolean(false) }
                        .associate { it.path("key").asString("") to it.path("value").asString("") }
                    // Only a raw string body is kept; other body modes are not carried over.
                    val body = r.path("body").path("raw").takeIf { it.isString }?.asString()
                    requests += ApiClientSend(name = item.path("name").asString(""), method = r.path("method").asString("GET"), url = url, headers = headers, body = body)
                }
            }
        }
        walk(root.path("item"))
        val variables = root.path("variable").associate { it.path("key").asString("") to it.path("value").asString("") }
        // The imported collection has no id, so saveCollection always stores it as a new one.
        return saveCollection(ApiCollection(name = root.path("info").path("name").asString("Imported"), requests = requests, variables = variables))
    }

    fun exportPostman(name: String, requests: List<ApiClientSend>, variables: Map<String, String>, auth: JsonNode?): String {
        val root = Json.mapper.createObjectNode()
        root.putObject("info").put("name", name).put("schema", "https://schema.getpostman.com/json/collection/v2.1.0/collection.json")
        val items = root.putArray("item")
        requests.forEach { r ->
            val item = items.addObject().put("name", r.name ?: "${r.method} ${r.url}")
            val request = item.putObject("request").put("method", r.method.uppercase())
            val headers = request.putArray("header")
            r.headers.forEach { (k, v) -> headers.addObject().put("key", k).put("value", v) }
            request.putObject("url").put("raw", r.url)
            r.body?.let { request.putObject("body").put("mode", "raw").put("raw", it) }
        }
        val vars = root.putArray("variable")
        variables.forEach { (k, v) -> vars.addObject().put("key", k).put("value", v) }
        // The auth tree is copied only when it is given and is not JSON null.
        if (auth != null && !auth.isNull) root.set("auth", auth)
        return Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root)
    }

    /** A Postman environment file; the baseUrl becomes the `baseUrl` variable. */
    fun exportEnvironment(environment: ApiEnvironment): String {
        val root: ObjectNode = Json.mapper.createObjectNode().put("name", environment.name).put("_postman_variable_scope", "environment")
        // The baseUrl entry is written first, then the variables in their map order.
        val values = root.putArray("values")
        (listOfNotNull(environment.baseUrl?.let { "baseUrl" to it }) + environment.variables.toList())
            .forEach { (k, v) -> values.addObject().put("key", k).put("value", v).put("enabled", true) }
        return Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root)
    }

    // Files

    private suspend inline fun <reified T> read(name: String): List<T> = lock.withLock { readNow(name) }

    private suspend fun <T> write(name: String, values: List<T>) = lock.withLock { writeNow(name, values) }

    /**
     * Must run with lock held; a missing file reads as an empty list. storeOf is asked on every
     * call, so a change of folder takes effect at the next read.
     */
    private suspend inline fun <reified T> readNow(name: String): List<T> {
        val file = storeOf().resolve(name)
        return runInterruptible(Dispatchers.IO) { if (file.exists()) Json.mapper.readValue<List<T>>(file.readText()) else emptyList() }
    }

    private suspend fun readTargets(): Map<String, SendTo> {
        val file = storeOf().resolve(TARGETS)
        return runInterruptible(Dispatchers.IO) { if (file.exists()) Json.mapper.readValue<Map<String, SendTo>>(file.readText()) else emptyMap() }
    }

    private suspend fun writeTargetsNow(targets: Map<String, SendTo>) = writeText(TARGETS, Json.mapper.writeValueAsString(targets))

    private suspend fun writeNow(name: String, values: List<*>) = writeText(name, Json.mapper.writeValueAsString(values))

    /** Written to a temporary file first, so a crash mid-write leaves the old file whole. */
    private suspend fun writeText(name: String, text: String) {
        val file = storeOf().resolve(name)
        runInterruptible(Dispatchers.IO) {
            Files.createDirectories(file.parent)
            // The temporary name is fixed for each file, so callers hold lock to keep two writes
            // of one file from sharing it.
            val next = file.resolveSibling("$name.tmp")
            next.writeText(text)
            // ATOMIC_MOVE makes readers see either the old file or the new one; on a file system
            // that cannot move atomically the call throws instead.
            Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }

    private companion object {
        /**
         * Captures the text between {{ and }} with no closing brace inside, e.g. "{{host}}" gives
         * host; "{{}}" does not match.
         */
        val VARIABLE = Regex("\\{\\{([^}]+)}}")
        const val COLLECTIONS = "collections.json"
        const val ENVIRONMENTS = "environments.json"
        const val TARGETS = "targets.json"
        const val HISTORY = "history.json"
        const val RUNS = "runs.json"
        const val HISTORY_SIZE = 500
        const val RUN_COUNT = 100
    }
}
