/*
 * Runs and records API explores for test projects. startApiExplore checks the setup, document,
 * target and sign-in token in the caller's coroutine. It then publishes a "running" record and
 * hands the calls to a background job kept in running, so a second start for the same project is
 * refused while that job is active. Each publish writes the explore's JSON file and then sets the
 * project's StateFlow in latest, which events streams. stopApiExplore cancels the job and waits
 * for it, and the job's cancellation path publishes the "stopped" state.
 */
package app.routes

import com.altatix.cli.testpilot.ApiDocsReader
import com.altatix.client.request.TestApiExploreRequest
import com.altatix.client.response.TestApiCall
import com.altatix.client.response.TestApiExploreResponse
import com.altatix.client.response.TestApiUseCase
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * API explores: each calls every operation of the project's API document over HTTP against the
 * app, one after the other, and keeps the calls and a verdict per operation (2xx confirms it) in
 * `<project>/api-explores/<id>.json`. One explore runs per project at a time.
 */
class ApiExploreService(private val store: TestProjectStore, private val docs: ApiDocsReader) {
    /**
     * SupervisorJob keeps one explore's failure from cancelling the others that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A finished job stays in the map; the isActive check in startApiExplore treats it as not
     * running.
     */
    private val running = ConcurrentHashMap<String, Job>()
    // The project's latest explore as it changes: what the stream route sends.
    private val latest = ConcurrentHashMap<String, MutableStateFlow<TestApiExploreResponse?>>()
    /**
     * One client serves every call; it bounds connecting to 5 seconds, and each request adds its
     * own 15 second timeout.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

    suspend fun listApiExplores(projectId: String): List<TestApiExploreResponse> = withContext(Dispatchers.IO) {
        TestPilotFiles.list(dir(projectId), TestApiExploreResponse::class.java).sortedBy { it.startedAt }
    }

    /** Reads the API document first, so a document that does not read fails the request itself; the calls run in the background. */
    suspend fun startApiExplore(projectId: String, request: TestApiExploreRequest): TestApiExploreResponse {
        if (running[projectId]?.isActive == true) throw RunException(409, "An API explore of this project is running: stop it first.")
        val (setup, origin) = withContext(Dispatchers.IO) { store.readSetup(projectId) to store.origin(projectId) }
        val target = UrlFilter.validate(request.target ?: origin).trimEnd('/')
        val source = setup.apiDocs ?: throw RunException(409, "Check an API document in the setup first.")
        val operations = operationsOf(docs.readDocument(source))
        if (operations.isEmpty()) throw RunException(422, "$source describes no operations to call.")
        val token = withContext(Dispatchers.IO) {
            // With no kept sign-in the token is null, and calls go out without an Authorization
            // header.
            TestPilotFiles.read(store.home(projectId).resolve(ProjectApi.SIGN_IN_FILE), KeptSignIn::class.java)?.token
        }
        // The id is the first 8 characters of a random UUID, which are hex digits only, so it
        // passes the ID pattern used when reading it back.
        val explore = TestApiExploreResponse(
            UUID.randomUUID().toString().take(8), projectId, target, request.name, origin, "running", System.currentTimeMillis(),
        )
        // Published before the job starts, so the file and the stream already show the explore
        // when the request returns.
        publish(explore)
        running[projectId] = scope.launch {
            var now = explore
            try {
                // Operations run one at a time in document order; call ids are their 1-based
                // positions, "1", "2" and so on.
                operations.forEachIndexed { index, operation ->
                    val call = call("${index + 1}", target, operation, token)
                    // A call that got no answer has status 0 and so counts as failed.
                    val verdict = if (call.status in 200..299) "confirmed" else "failed"
                    // Each step copies the whole explore with the new call and verdict, and
                    // publish rewrites its file.
                    now = now.copy(
                        calls = now.calls + call,
                        useCases = now.useCases + TestApiUseCase(operation.id, operation.title, verdict),
                    )
                    publish(now)
                }
                publish(now.copy(state = "done", endedAt = System.currentTimeMillis()))
            } catch (e: CancellationException) {
                // NonCancellable lets the suspending publish run inside the cancelled job;
                // rethrowing then ends the job as cancelled.
                withContext(NonCancellable) { publish(now.copy(state = "stopped", endedAt = System.currentTimeMillis())) }
                throw e
            } catch (e: Exception) {
                // call turns request errors into status 0 calls, so what reaches here comes from
                // elsewhere in the loop, such as publish failing to write.
                publish(now.copy(state = "failed", endedAt = System.currentTimeMillis(), error = e.message ?: e.javaClass.simpleName))
            }
        }
        return explore
    }

    suspend fun stopApiExplore(projectId: String) {
        store.findProject(projectId)
        // Joining waits until the job's cancellation path has published "stopped"; if the project
        // has no job, nothing happens.
        running.remove(projectId)?.let { job -> job.cancel(); job.join() }
    }

    /** The project's latest explore, of [target] when one is named. */
    suspend fun lastApiExplore(projectId: String, target: String?): TestApiExploreResponse? =
        listApiExplores(projectId).lastOrNull { target == null || it.target == target.trimEnd('/') }

    suspend fun getApiExplore(projectId: String, exploreId: String): TestApiExploreResponse = withContext(Dispatchers.IO) {
        // An id outside the pattern is never resolved into a path, and both it and a read that
        // gives null answer 404.
        exploreId.takeIf { ID.matches(it) }?.let { TestPilotFiles.read(dir(projectId).resolve("$it.json"), TestApiExploreResponse::class.java) }
            ?: throw RunException(404, "This project has no API explore $exploreId.")
    }

    suspend fun getApiCall(projectId: String, exploreId: String, callId: String): TestApiCall =
        getApiExplore(projectId, exploreId).calls.firstOrNull { it.id == callId }
            ?: throw RunException(404, "API explore $exploreId made no call $callId.")

    /** The project's latest explore, then each change to it. */
    fun events(projectId: String): Flow<TestApiExploreResponse> = flow {
        // filterNotNull holds back the empty state, so a project with no explore yet emits nothing
        // until its first publish.
        emitAll(stateOf(projectId).filterNotNull())
    }

    private suspend fun stateOf(projectId: String): MutableStateFlow<TestApiExploreResponse?> {
        latest[projectId]?.let { return it }
        val last = lastApiExplore(projectId, null)
        // If two callers race, computeIfAbsent keeps the first flow so both share it, and the
        // other caller's read is dropped.
        return latest.computeIfAbsent(projectId) { MutableStateFlow(last) }
    }

    private suspend fun publish(explore: TestApiExploreResponse) {
        // The file is written before the flow changes, so any streamed state is already on disk.
        withContext(Dispatchers.IO) { TestPilotFiles.write(dir(explore.project).resolve("${explore.id}.json"), explore) }
        stateOf(explore.project).value = explore
    }

    private fun dir(projectId: String) = store.home(projectId).resolve("api-explores")

    /** One call of [operation]: its status and time, or status 0 with the reason when nothing answered. */
    private suspend fun call(id: String, target: String, operation: Operation, token: String?): TestApiCall {
        val started = System.nanoTime()
        return try {
            // A malformed URI throws here and is recorded by the catch below as a status 0 call.
            val builder = HttpRequest.newBuilder(URI(target + operation.path)).timeout(Duration.ofSeconds(15)).header("Accept", "application/json, */*")
            token?.let { builder.header("Authorization", "Bearer $it") }
            // An operation that takes a body gets an empty JSON object: the document says no more here.
            if (operation.hasBody) builder.header("Content-Type", "application/json").method(operation.method, HttpRequest.BodyPublishers.ofString("{}"))
            else builder.method(operation.method, HttpRequest.BodyPublishers.noBody())
            val response = runInterruptible(Dispatchers.IO) { http.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray()) }
            // Elapsed time is in milliseconds; the body is decoded as UTF-8 and cut to
            // PREVIEW_CHARS characters.
            TestApiCall(
                id, operation.method, operation.path, response.statusCode(), (System.nanoTime() - started) / 1_000_000,
                response.headers().firstValue("Content-Type").orElse(null),
                String(response.body(), Charsets.UTF_8).take(PREVIEW_CHARS),
            )
        } catch (e: CancellationException) {
            // Cancellation must pass through so that stopApiExplore ends the loop, instead of the
            // stop being recorded as a call.
            throw e
        } catch (e: Exception) {
            TestApiCall(id, operation.method, operation.path, 0, (System.nanoTime() - started) / 1_000_000, body = "No answer: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** An operation to call: its path with the path parameters filled in. */
    private class Operation(val id: String, val title: String, val method: String, val path: String, val hasBody: Boolean)

    private companion object {
        const val PREVIEW_CHARS = 2_000
        val ID = Regex("[A-Za-z0-9_-]{1,64}")
        /**
         * OpenAPI method keys are lowercase. This order sets the order of operations within one
         * path, and path item keys that are not methods, such as parameters, never become
         * operations.
         */
        val methods = listOf("get", "put", "post", "delete", "patch", "head", "options")
        val pathParam = Regex("\\{([^}/]+)}")

        fun operationsOf(document: Map<String, Any>): List<Operation> =
            (document["paths"] as? Map<*, *>).orEmpty().flatMap { (template, item) ->
                val pathItem = (item as? Map<*, *>).orEmpty()
                methods.mapNotNull { method -> (pathItem[method] as? Map<*, *>)?.let { method to it } }.map { (method, op) ->
                    val parameters = (pathItem["parameters"] as? List<*>).orEmpty() + (op["parameters"] as? List<*>).orEmpty()
                    // Operation-level parameters follow path-level ones and lastOrNull takes the
                    // last match, so an operation's own parameter wins. With no example anywhere,
                    // "/pets/{petId}" becomes "/pets/1", and values are form-encoded, so "a b"
                    // becomes "a+b".
                    val path = pathParam.replace(template.toString()) { match ->
                        val param = parameters.filterIsInstance<Map<*, *>>().lastOrNull { it["name"] == match.groupValues[1] && it["in"] == "path" }
                        URLEncoder.encode(exampleOf(param).toString(), Charsets.UTF_8)
                    }
                    val title = "${method.uppercase()} $template" + (op["summary"]?.let { ": $it" } ?: "")
                    // The id falls back to the method and template, such as "GET /pets/{petId}";
                    // any requestBody key marks the operation as taking a body.
                    Operation(op["operationId"]?.toString() ?: "${method.uppercase()} $template", title, method.uppercase(), path, op["requestBody"] != null)
                }
            }

        /** The parameter's example, first enum value or default, from it or its schema; else 1. */
        fun exampleOf(param: Map<*, *>?): Any {
            val schema = param?.get("schema") as? Map<*, *>
            val examples = (param?.get("examples") as? Map<*, *>)?.values?.firstNotNullOfOrNull { (it as? Map<*, *>)?.get("value") }
            // Tried in order: the parameter's example, the first value among its examples, the
            // schema's example, its first enum value, its default, and then 1, which is also the
            // answer for a null parameter.
            return param?.get("example") ?: examples ?: schema?.get("example") ?: (schema?.get("enum") as? List<*>)?.firstOrNull()
                ?: schema?.get("default") ?: 1
        }
    }
}
