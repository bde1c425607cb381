package app.routes

import com.altatix.cli.findbugs.RunAnswer
import com.altatix.client.Json
import com.altatix.client.response.ErrorResponse
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.requirement.Requirement
import com.altatix.findbugs.runner.AppRunner
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.signin.SignInKept
import com.altatix.findbugs.target.LocalApp
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProxySelector
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException

/**
 * Calls the running app's find-bugs API on behalf of the CLI.
 *
 * In a sandboxed shell a blocked connection surfaces as an IOException; it is turned into
 * a [FindBugsException] that names the permission to ask for.
 *
 * @param baseUrl where the app listens.
 */
internal class FindBugsClient(private val baseUrl: String) {

    /**
     * Connections always go direct, never through a system proxy. Only the connect step is bounded
     * at 2 seconds; there is no request timeout, so a slow answer or a long run stream is waited
     * on for as long as it lasts.
     */
    private val http: HttpClient =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .proxy(ProxySelector.of(null))
            .build()

    /**
     * The local apps the app knows of.
     *
     * @return the local apps, or null when the app can't be reached or refuses.
     */
    suspend fun listOrigins(): List<LocalApp>? = runInterruptible(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI.create("$baseUrl/api/find-bugs/origins")).GET().build()
        val response = send(request) ?: return@runInterruptible null
        // Any status other than 200 gives null without throwing, unlike the other calls here.
        if (response.statusCode() != HttpURLConnection.HTTP_OK) return@runInterruptible null
        Json.mapper.readerForListOf(LocalApp::class.java).readValue(response.body())
    }

    /**
     * Asks the app to run a test and reads what the run came to off its event stream.
     *
     * @param path the root of the project being tested.
     * @param ref what to run: a saved test, a draft source, or the project's files.
     * @param device the device to run it on.
     * @param wait how long the app waits on the run before it answers.
     * @param check the check the run belongs to.
     * @return what the run came to, or null when there was no answer.
     */
    suspend fun streamRun(path: Path, ref: TestRef, device: String?, wait: Long, check: String?): RunAnswer? =
        runInterruptible(Dispatchers.IO) {
            // Only the field that matches the kind of ref is set; the others are sent as null.
            // "files" is always a list, so it is empty unless the ref is a project.
            val body =
                mapOf(
                    "root" to path.toString(),
                    "device" to device,
                    "wait" to wait,
                    "check" to check,
                    "path" to (ref as? TestRef.Saved)?.path,
                    "source" to (ref as? TestRef.Draft)?.source,
                    "files" to ((ref as? TestRef.Project)?.files ?: emptyList())
                )
            val request =
                HttpRequest.newBuilder(URI.create("$baseUrl/api/find-bugs/run"))
                    .header("Content-Type", "application/json")
                    .header("Accept", "text/event-stream")
                    .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))
                    .build()
            val response =
                try {
                    // Returns once the status and headers arrive. The lines are read lazily as the
                    // app sends them.
                    http.send(request, HttpResponse.BodyHandlers.ofLines())
                } catch (e: IOException) {
                    // Throws if the sandbox blocked the connection. Any other IO failure is
                    // treated as no answer.
                    checkSandbox(e)
                    return@runInterruptible null
                }
            // Closing the line stream on every exit, including the early returns, releases the
            // connection.
            response.body().use { lines ->
                if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                    // The whole refusal body is read so throwFailure can parse it as an error
                    // object.
                    val failure = lines.iterator().asSequence().joinToString("\n")
                    throwFailure(response.statusCode(), failure)
                    // Reached only when throwFailure let a 409 FIND_BUGS through.
                    return@runInterruptible null
                }
                var event: String? = null
                for (line in lines) {
                    if (line.startsWith("event:")) {
                        event = line.substringAfter(':').trim()
                        continue
                    }
                    // The event name carries over until the next "event:" line, so a data line
                    // counts only when the last name seen is one of runEventTypes. Data lines
                    // under any other event, and all other lines, are skipped.
                    if (!line.startsWith("data:") || event !in runEventTypes) continue
                    // Only this one line is parsed as JSON. For "data: {...}" the text after the
                    // first colon is trimmed to "{...}".
                    val answer = Json.mapper.readValue(line.substringAfter(':').trim(), CheckEvent::class.java)
                    // The first data line that counts ends the stream read. A "running" answer
                    // therefore comes back at once, before the run finishes.
                    return@runInterruptible answer.toRunAnswer()
                }
            }
            // Reached only when the stream ended without a data line under a run event. That is an
            // error, not a null answer.
            throw IllegalStateException("The app closed the run before its verdict.")
        }

    /**
     * What a run already started came to, looked up by its id.
     *
     * @param path the root of the project being tested.
     * @param id the id the run went on under.
     * @param wait how long the app waits on the run before it answers.
     */
    suspend fun fetchRunResult(path: Path, id: String, wait: Long): RunAnswer? =
        runInterruptible(Dispatchers.IO) {
            // Each value is form-encoded, so "/a b" becomes "%2Fa+b". wait is a number and needs
            // no encoding.
            val query = "root=${path.toString().urlEncode()}&id=${id.urlEncode()}&wait=$wait"
            val request = HttpRequest.newBuilder(URI.create("$baseUrl/api/find-bugs/runs/result?$query")).GET().build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throwFailure(response.statusCode(), response.body())
                return@runInterruptible null
            }
            Json.mapper.readValue(response.body(), CheckEvent::class.java).toRunAnswer()
        }

    /**
     * Plans a hunt over the given checks.
     *
     * @param path the root of the project being tested.
     * @param checks the checks to plan.
     * @return the hunt as the app planned it.
     */
    suspend fun planHunt(path: Path, checks: List<Check>): Hunt? =
        postHunt("/hunts/plan", Json.write(mapOf("root" to path.toString(), "checks" to checks)))

    /**
     * Marks a check as skipped, with why.
     *
     * @param path the root of the project being tested.
     * @param check the name of the check being marked.
     * @param why the given reason.
     */
    suspend fun skipCheck(path: Path, check: String, why: String): Hunt? =
        postHunt(
            "/hunts/skip",
            Json.write(mapOf("root" to path.toString(), "check" to check, "why" to why))
        )

    /**
     * The hunt already started for this project, or an empty hunt when there is none.
     *
     * @param path the root of the project being tested.
     */
    suspend fun currentHunt(path: Path): Hunt? = runInterruptible(Dispatchers.IO) {
        val request =
            HttpRequest.newBuilder(URI.create("$baseUrl/api/find-bugs/hunts/current?root=${path.toString().urlEncode()}"))
                .GET()
                .build()
        val response = send(request) ?: return@runInterruptible null
        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            throwFailure(response.statusCode(), response.body())
            return@runInterruptible null
        }
        val hunt = Json.mapper.readTree(response.body()).path("hunt")
        // An absent or null "hunt" field gives an empty hunt, not null. Null is kept for no answer
        // or a let-through refusal.
        if (hunt.isNull || hunt.isMissingNode) Hunt("") else Json.mapper.treeToValue(hunt, Hunt::class.java)
    }

    private suspend fun postHunt(path: String, body: String): Hunt? = runInterruptible(Dispatchers.IO) {
        val request =
            HttpRequest.newBuilder(URI.create("$baseUrl/api/find-bugs$path"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()
        val response = send(request) ?: return@runInterruptible null
        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            throwFailure(response.statusCode(), response.body())
            return@runInterruptible null
        }
        Json.mapper.readValue(response.body(), Hunt::class.java)
    }

    /**
     * The requirements the app holds for this project.
     *
     * @param path the root of the project being tested.
     */
    suspend fun listRequirements(path: Path): List<Requirement>? = runInterruptible(Dispatchers.IO) {
        val request =
            HttpRequest.newBuilder(URI.create("$baseUrl/api/find-bugs/requirements?root=${path.toString().urlEncode()}"))
                .GET()
                .build()
        val response = send(request) ?: return@runInterruptible null
        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            throwFailure(response.statusCode(), response.body())
            return@runInterruptible null
        }
        Json.mapper.readerForListOf(Requirement::class.java).readValue(response.body())
    }

    /**
     * The facts already known about this project.
     *
     * @param path the root of the project being tested.
     */
    suspend fun listKnownFacts(path: Path): List<KnownFact>? = runInterruptible(Dispatchers.IO) {
        val request =
            HttpRequest.newBuilder(URI.create("$baseUrl/api/find-bugs/knowledge?root=${path.toString().urlEncode()}"))
                .GET()
                .build()
        val response = send(request) ?: return@runInterruptible null
        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            throwFailure(response.statusCode(), response.body())
            return@runInterruptible null
        }
        Json.mapper.readerForListOf(KnownFact::class.java).readValue(response.body())
    }

    /**
     * Writes down what has been learned about the app.
     *
     * @param path the root of the project being tested.
     * @param facts what has been learned.
     * @return the known facts the app sends back.
     */
    suspend fun addKnowledge(path: Path, facts: List<Fact>): List<KnownFact>? {
        val body = Json.write(mapOf("root" to path.toString(), "facts" to facts))
        // Null when the app was unreachable or sent a 409 FIND_BUGS. The parse is skipped then.
        val raw = postKnowledge("/knowledge", body) ?: return null
        return Json.mapper.readerForListOf(KnownFact::class.java).readValue(raw)
    }

    /**
     * Forgets one fact the project used to know.
     *
     * @param path the root of the project being tested.
     * @param key the fact forgotten.
     * @return the app's "forgotten" flag, or null when there was no answer.
     */
    suspend fun forgetKnowledge(path: Path, key: String): Boolean? {
        val body = Json.write(mapOf("root" to path.toString(), "key" to key))
        return postKnowledge("/knowledge/forget", body)
            ?.let { Json.mapper.readTree(it).path("forgotten").asBoolean() }
    }

    /**
     * postRaw blocks on the network, so it runs on the IO dispatcher and can be interrupted on
     * cancellation.
     */
    private suspend fun postKnowledge(path: String, body: String): String? =
        runInterruptible(Dispatchers.IO) { postRaw(path, body) }

    /**
     * Turns an event from the app into what the run came to.
     */
    private fun CheckEvent.toRunAnswer(): RunAnswer = when (type) {
        "running" -> RunAnswer.Going(requireNotNull(run) { "The app said the run goes on, without its id." })
        "stopped" -> RunAnswer.Stopped(run)
        else -> RunAnswer.Done(checkNotNull(evidence) { "The app ended the run without a verdict." })
    }

    /**
     * Form encoding turns a space into '+' and a slash into "%2F". It applies to query values
     * only.
     */
    private fun String.urlEncode(): String = URLEncoder.encode(this, StandardCharsets.UTF_8)

    /**
     * Reports an issue to the app, which writes it down.
     *
     * @param path the root of the project being tested.
     * @param report the issue to report.
     * @return the issue as it was written down.
     */
    suspend fun reportIssue(path: Path, report: IssueReport): BugIssue? =
        runInterruptible(Dispatchers.IO) {
            val body = Json.write(mapOf("root" to path.toString(), "report" to report))
            val request =
                HttpRequest.newBuilder(URI.create("$baseUrl/api/find-bugs/issues"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throwFailure(response.statusCode(), response.body())
                return@runInterruptible null
            }
            Json.mapper.readValue(response.body(), BugIssue::class.java)
        }

    /**
     * The runners the project has.
     *
     * @param path the root of the project being tested.
     */
    suspend fun listRunners(path: Path): List<AppRunner>? =
        runInterruptible(Dispatchers.IO) {
            val request =
                HttpRequest.newBuilder(
                    URI.create("$baseUrl/api/find-bugs/runners?root=${URLEncoder.encode(path.toString(), StandardCharsets.UTF_8)}")
                ).GET().build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throwFailure(response.statusCode(), response.body())
                return@runInterruptible null
            }
            // This answer wraps the list in a "runners" field. The propose and stop answers send
            // the list bare; see postRunners.
            Json.mapper.readerForListOf(AppRunner::class.java).readValue(Json.mapper.readTree(response.body()).path("runners"))
        }

    /**
     * Proposes a runner to the app, by name or with its draft.
     *
     * @param path the root of the project being tested.
     * @param runner the name of the runner.
     * @param draft the draft of the runner.
     * @return the runners the app sends back.
     */
    suspend fun proposeRunner(path: Path, runner: String?, draft: RunnerDraft?): List<AppRunner>? =
        postRunners("/runners/propose", mapOf("root" to path.toString(), "runner" to runner, "draft" to draft))

    /**
     * Asks the app for a sign-in and returns what was kept from it.
     *
     * @param path the root of the project being tested.
     * @param name the name of the sign-in.
     * @param url the page to sign in at.
     * @return what was kept from it.
     */
    suspend fun askSignIn(path: Path, name: String, url: String): SignInKept? =
        runInterruptible(Dispatchers.IO) {
            val body = Json.write(mapOf("root" to path.toString(), "name" to name, "url" to url))
            val request =
                HttpRequest.newBuilder(URI.create("$baseUrl/api/find-bugs/sign-ins/ask"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throwFailure(response.statusCode(), response.body())
                return@runInterruptible null
            }
            Json.mapper.readValue(response.body(), SignInKept::class.java)
        }

    /**
     * Stops one of the project's runners.
     *
     * @param path the root of the project being tested.
     * @param runner the name of the runner to stop.
     */
    suspend fun stopRunner(path: Path, runner: String): List<AppRunner>? =
        postRunners("/runners/stop", mapOf("root" to path.toString(), "runner" to runner))

    private suspend fun postRunners(path: String, body: Map<String, Any?>): List<AppRunner>? =
        runInterruptible(Dispatchers.IO) {
            val request =
                HttpRequest.newBuilder(URI.create("$baseUrl/api/find-bugs$path"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))
                    .build()
            val response = send(request) ?: return@runInterruptible null
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throwFailure(response.statusCode(), response.body())
                return@runInterruptible null
            }
            // The answer here is a bare list, not wrapped like the one from listRunners.
            Json.mapper.readerForListOf(AppRunner::class.java).readValue(response.body())
        }

    /**
     * Returns the raw body so that each caller decides how to read it.
     */
    private fun postRaw(path: String, body: String): String? {
        val request =
            HttpRequest.newBuilder(URI.create("$baseUrl/api/find-bugs$path"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()
        val response = send(request) ?: return null
        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            throwFailure(response.statusCode(), response.body())
            return null
        }
        return response.body()
    }

    private fun send(request: HttpRequest): HttpResponse<String>? =
        try {
            // The whole body is buffered into a String, so this is not used for the event stream.
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            checkSandbox(e)
            null
        }

    private fun checkSandbox(e: IOException) {
        // Only a message containing "not permitted", in any case, counts as a sandbox block. A
        // null message never does.
        if (e.message?.contains("not permitted", ignoreCase = true) != true) return
        // 503 is the status given to the local block; the app itself sent no status.
        throw FindBugsException(
            503,
            "Your shell is not allowed to reach the app at $baseUrl: its sandbox blocks connections on this machine. " +
                "Run the same command again with the permission your CLI lets you ask the person for (to run it outside the sandbox, or with network access). " +
                "If that is not possible, go on without it: start the program yourself the way the project does, test it, and say which commands you could not use."
        )
    }

    /**
     * Throws the app's refusal as a [FindBugsException], with the app's own message when it sent
     * one. A 409 with the code FIND_BUGS is let through without throwing.
     *
     * @param status the status code of the refusal.
     * @param body the body of the refusal.
     */
    private fun throwFailure(status: Int, body: String) {
        // A body that isn't JSON, or isn't an error object, leaves error null. The raw body is
        // then used instead.
        val error =
            try {
                Json.mapper.readValue(body, ErrorResponse::class.java)
            } catch (e: JacksonException) {
                null
            }
        // A 409 whose code is FIND_BUGS returns quietly, so every caller then returns null instead
        // of throwing. That outcome reaches callers the same way as an unreachable app.
        if (status == HttpURLConnection.HTTP_CONFLICT && error?.code == "FIND_BUGS") return
        // The app's own message comes first, then the raw body. The generic text is used only when
        // the body is blank too, for example "The app refused the request (500)."
        throw FindBugsException(status, error?.message ?: body.ifBlank { "The app refused the request ($status)." })
    }

    /**
     * runEventTypes lists the event names whose data line carries what the run came to.
     */
    private companion object {
        /** The events whose data line carries what the run came to. */
        private val runEventTypes = setOf("result", "running", "stopped")
    }
}
