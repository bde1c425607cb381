/*
 * Maps the find-bugs HTTP routes onto a runner, an environment setup, a code editing service and
 * an agent client, and answers with JSON, plain text, bytes or event streams. Nearly every route
 * first calls resolveRoot, which answers 409 when no folder is open or when a given root names
 * another folder, and then passes that root to the runner. Fixes, test deletion and their undos go
 * through the code service, whose edit ids are kept so edits can be taken back last first. Picture
 * paths held by events, evidence and issues are rewritten into picture URLs on the way out, and
 * the picture route reads them back only from run folders under the data path. The small classes
 * at the end carry the guide, screen, targets, skill check and hunt routes.
 */
package com.altatix.cli.controller.review

import app.FrameBridge
import app.routes.AgentClient
import app.routes.CliLauncher
import app.routes.ApiException
import app.routes.CodeService
import app.routes.DeviceLister
import app.routes.EnvironmentSetup
import app.routes.EventSink
import app.routes.FindBugsRunner
import app.routes.HttpException
import app.routes.LineSource
import app.routes.ResponseWriter
import app.routes.ResultFormatter
import app.routes.TestFlow
import app.routes.receiveJson
import app.routes.respond as respondPlain
import app.routes.respondBytes
import app.routes.respondJson
import app.routes.stream
import com.altatix.client.Json
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.ErrorEvent
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.FindBugsGuide
import com.altatix.findbugs.HuntScope
import com.altatix.findbugs.OwnSkill
import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.HuntEnd
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.target.LocalApp
import com.altatix.findbugs.target.LocalApps
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Serves the find-bugs HTTP API. Most routes resolve a folder root first and read or change only
 * that folder's tests, issues, hunts, requirements and knowledge.
 *
 * The suppliers are functions, so their values are read when invoked rather than fixed at
 * construction.
 */
class FindBugsController(
    private val findBugs: FindBugsRunner,
    private val setup: EnvironmentSetup,
    internal val agents: AgentClient,
    internal val tool: suspend () -> String,
    // Pictures are served by their path under this directory.
    private val dataPath: Path,
    private val extraPatternsSupplier: () -> List<String>,
    private val defaultPort: Int,
    private val fixService: CodeService,
    // The app's open workspace, when there is one.
    private val rootSupplier: () -> Path?,
    internal val consoleTextLoader: suspend (Path) -> Map<Long, String>,
    private val rootResolver: suspend (String) -> String?,
    private val knownProviders: Set<String>,
) {
    // Run logs are kept in the run folders under the data path; only those are read back.
    private val logRoot: Path = dataPath

    /**
     * Every route is registered here in one pass; the devices, guide, screen, run, hunt and skill
     * check handlers live in the extension functions and helper classes below.
     */
    fun registerRoutes(route: Route) {
        // This is the same discovery that the targets route runs, answered as the bare list of
        // apps.
        route.get("/api/find-bugs/origins") { call.respondJson(loadLocalApps(call)) }
        route.get("/api/find-bugs/devices") { devicesRoute() }
        route.get("/api/find-bugs/guide") { guideRoute() }
        route.get("/api/find-bugs/targets") {
            // Apps and devices are fetched concurrently inside this coroutine scope; see
            // ReportBuilder.
            call.respondJson(coroutineScope { listTargets(call) })
        }
        route.get("/api/find-bugs/apps/live") {
            // Each scan is the same discovery as `origins`, for the open folder, every 5 s.
            val apps = LocalApps.scan(5000L) { loadLocalApps(call) }
            // Each scanned list is sent as an `apps` event whose data is a map with the list under
            // `apps`.
            ResponseWriter.respondStream(call, apps) { sink, list -> sink.send("apps", mapOf("apps" to list)) }
        }
        route.get("/api/find-bugs/tests") {
            val root = resolveRoot()
            // urlFlow returns each test unchanged, so this is the runner's list as it is.
            call.respondJson(findBugs.listTests(root).map { it.urlFlow() })
        }
        route.post("/api/find-bugs/tests/delete") {
            val root = resolveRoot()
            val target = call.receiveJson(TestPathRequest::class.java).path
            // The path must equal, as a string, the path of a listed test, so a different spelling
            // of the same file is refused with 404.
            val kept = findBugs.listTests(root).any { it.path == target }
            if (!kept) throw HttpException(404, "That is not one of this folder's saved tests.")
            // The version just read is passed as basedOn to the delete, and the returned edit id
            // is what tests/delete/undo later takes back.
            val basedOn = fixService.readFile(target).version
            call.respondJson(mapOf("undo" to fixService.deleteFile(target, basedOn).id))
        }
        route.post("/api/find-bugs/tests/delete/undo") {
            // Takes back one edit by the id that tests/delete returned.
            fixService.undoEdit(call.receiveJson(DismissRequest::class.java).id)
            call.respondJson(emptyMap<String, Any>())
        }
        route.get("/api/find-bugs/issues") {
            val root = resolveRoot()
            call.respondJson(findBugs.listIssues(root).map { it.urlIssue() })
        }
        route.post("/api/find-bugs/issues") {
            val request = call.receiveJson(IssueRequest::class.java, 200_000)
            val root = resolveRoot(request.root)
            call.respondJson(findBugs.fileIssue(root, request.report))
        }
        route.post("/api/find-bugs/issues/fix") {
            val root = resolveRoot()
            val id = call.receiveJson(DismissRequest::class.java).id
            // After this check report.fix is known to be non-null, which the requireNotNull on the
            // next line relies on.
            val issue = requireFixableIssue(root, id)
            val fix = requireNotNull(issue.report.fix)
            // A fix that is already applied is answered again as it is, so a repeated request
            // writes nothing twice.
            if (issue.applied.isNotEmpty()) {
                call.respondJson(issue.urlIssue())
                return@post
            }
            val undos = ArrayList<String>()
            // Each edit replaces its find text with replace in its file. The edit ids are
            // collected in order, so a later conflict, or fix/undo, can take them back last first.
            for ((path, find, replace) in fix.edits) {
                try {
                    undos.add(fixService.replaceText(path, find, replace).id)
                } catch (mismatch: ApiException) {
                    // Take back the edits already written before reporting the conflict.
                    undoEdits(undos)
                    throw HttpException(
                        409,
                        "The code changed since this fix was suggested, so it was not applied: " +
                            "`$path` no longer has the text it replaces. Nothing was changed.",
                    )
                }
            }
            // The undo ids are recorded on the issue; when the runner returns no updated issue,
            // the issue read before is answered instead.
            val recorded = findBugs.applyFix(root, issue.id, undos)
            call.respondJson((recorded ?: issue).urlIssue())
        }
        route.post("/api/find-bugs/issues/fix/undo") {
            val root = resolveRoot()
            val id = call.receiveJson(DismissRequest::class.java).id
            val issue = requireFixableIssue(root, id)
            val fix = requireNotNull(issue.report.fix)
            val applied = issue.applied
            // With no recorded edits this skips straight to clearing the record. If any undo
            // fails, the 409 is thrown before applyFix, so the recorded ids stay as they were.
            if (applied.isNotEmpty() && !undoEdits(applied)) {
                throw HttpException(
                    409,
                    "A file changed after the fix was applied, so it could not all be taken back. " +
                        "Look at the changed files in the editor.",
                )
            }
            // An empty list clears the recorded edits, so the issue no longer counts as fixed.
            val recorded = findBugs.applyFix(root, issue.id, emptyList())
            call.respondJson((recorded ?: issue).urlIssue())
        }
        route.post("/api/find-bugs/issues/dismiss") {
            val root = resolveRoot()
            findBugs.dismissIssue(root, call.receiveJson(DismissRequest::class.java).id)
            call.respondJson(emptyMap<String, Any>())
        }
        route.get("/api/find-bugs/runners") {
            val root = resolveRoot(call.request.queryParameters["root"])
            val runners = findBugs.runnerFinder().listRunners(root)
            // With format=cli the answer is the bare runner list; otherwise the list is wrapped
            // together with the pending proposals.
            if (call.request.queryParameters["format"] == "cli") {
                call.respondJson(runners)
            } else {
                call.respondJson(mapOf("runners" to runners, "proposals" to findBugs.proposals()))
            }
        }
        route.post("/api/find-bugs/runners/propose") {
            val request = call.receiveJson(RunnerRequest::class.java, 100_000)
            val root = resolveRoot(request.root)
            // A draft, when one is sent, wins over the runner name; a request with neither passes
            // an empty runner name on.
            val proposed = if (request.draft == null) {
                findBugs.proposeRunner(root, request.runner ?: "")
            } else {
                findBugs.proposeFromDraft(root, request.draft)
            }
            call.respondJson(proposed)
        }
        route.post("/api/find-bugs/runners/start") {
            val request = call.receiveJson(RunnerRequest::class.java)
            val runners = findBugs.runnerFinder()
            val root = resolveRoot(request.root)
            // A missing runner name is passed as an empty string, the same as in the stop route.
            call.respondJson(runners.startRunner(root, request.runner ?: ""))
        }
        route.post("/api/find-bugs/runners/stop") {
            val request = call.receiveJson(RunnerRequest::class.java)
            val runners = findBugs.runnerFinder()
            val root = resolveRoot(request.root)
            call.respondJson(runners.stopRunner(root, request.runner ?: ""))
        }
        route.post("/api/find-bugs/runners/answer") {
            val request = call.receiveJson(AnswerRequest::class.java)
            // Answers a pending question by its id alone; this route does not resolve a root.
            call.respondJson(mapOf("answered" to findBugs.answerQuestion(request.id, request.accept)))
        }
        route.get("/api/find-bugs/setup") {
            val engine = WebEngine.parse(call.request.queryParameters["web"])
            call.respondJson(setup.install(engine))
        }
        route.post("/api/find-bugs/setup/install") {
            val id = call.receiveJson(DismissRequest::class.java).id
            val engine = WebEngine.parse(call.request.queryParameters["web"])
            // The prompt is dismissed before the stream opens. Any failure after that is reported
            // inside the stream by installWithSink.
            setup.dismissPrompt(id)
            stream(call) { sink -> installWithSink(id, engine, sink) }
        }
        route.post("/api/find-bugs/run") { runRoute() }
        route.post("/api/find-bugs/runs/stop") {
            // Called only to require an open folder; the run itself is stopped by its id alone.
            resolveRoot()
            val runId = call.receiveJson(DismissRequest::class.java).id
            call.respondJson(mapOf("stopped" to findBugs.stopRun(runId)))
        }
        route.get("/api/find-bugs/runs/result") {
            // With a root query the root must match the open folder; the returned path itself is
            // not used.
            resolveRoot(call.request.queryParameters["root"])
            val runId = call.request.queryParameters["id"] ?: ""
            val waitSeconds = call.request.queryParameters["wait"]?.toLongOrNull() ?: 0L
            // The wait is clamped to 0..600 seconds. For example, wait=900 becomes 600 s, while
            // wait=-5 or a non-number becomes 0, which is passed on as a zero duration.
            val wait = waitSeconds.coerceIn(0L, 600L).seconds
            val event = findBugs.checkResult(runId, wait)
                ?: throw HttpException(
                    404,
                    "No run has the id $runId. A run stopped before its verdict is not kept: run the test again.",
                )
            // Picture paths on the event are turned into picture URLs before it is sent.
            call.respondJson(urlEvent(event))
        }
        route.get("/api/find-bugs/runs/one") {
            resolveRoot()
            val runId = call.request.queryParameters["id"] ?: ""
            // A zero wait reads what is kept right now; a missing run and a run with no evidence
            // both answer 404.
            val evidence = findBugs.checkResult(runId, Duration.ZERO)?.evidence
                ?: throw HttpException(404, "That run is no longer kept.")
            call.respondJson(evidence.urlEvidence())
        }
        route.get("/api/find-bugs/runs/log") {
            resolveRoot()
            val runId = call.request.queryParameters["id"] ?: ""
            val log = findBugs.checkResult(runId, Duration.ZERO)?.evidence?.log
            // Only a log under the log root is read.
            val file = log?.let { Path.of(it) }?.takeIf { it.startsWith(logRoot) }
                ?: throw HttpException(404, "That run kept no console.")
            // The read blocks, so it runs on the IO dispatcher, where cancelling the call
            // interrupts it.
            val tail = runInterruptible(Dispatchers.IO) { readConsoleTail(file) }
            call.respondJson(tail)
        }
        route.get("/api/find-bugs/screen") { screenRoute() }
        route.get("/api/find-bugs/requirements") {
            val root = resolveRoot(call.request.queryParameters["root"])
            // requireRequirements answers 503 when the runner keeps no requirements.
            call.respondJson(requireRequirements().listRequirements(root))
        }
        route.post("/api/find-bugs/requirements") {
            val request = call.receiveJson(RequirementRequest::class.java, 300_000)
            val root = resolveRoot(request.root)
            // A file, when given, wins over pasted text; the request is refused only when both are
            // missing.
            val requirement = if (request.file == null) {
                if (request.text == null) {
                    throw HttpException(400, "A requirement is a `file` of the folder or pasted `text`.")
                }
                requireRequirements().addText(root, request.text, request.title)
            } else {
                requireRequirements().addFile(root, request.file, request.title)
            }
            call.respondJson(requirement)
        }
        route.post("/api/find-bugs/requirements/remove") {
            val root = resolveRoot()
            val pe = requireRequirements()
            val id = call.receiveJson(DismissRequest::class.java).id
            call.respondJson(mapOf("removed" to pe.removeRequirement(root, id)))
        }
        route.get("/api/find-bugs/hunts") {
            val root = resolveRoot()
            call.respondJson(findBugs.listHunts(root))
        }
        route.get("/api/find-bugs/hunts/current") {
            val given = call.request.queryParameters["root"]
            val root = resolveRoot(given)
            // Without a root query the latest hunt is answered; with one, the current hunt is
            // answered.
            val current = if (given == null) findBugs.latestHunt(root) else findBugs.currentHunt(root)
            if (call.request.queryParameters["format"] == "cli") {
                // For the CLI, a hunt with an empty id counts as none, so both null and an
                // unstarted hunt give 404.
                val hunt = current?.takeIf { it.id.isNotEmpty() }
                    ?: throw HttpException(
                        404,
                        "No hunt has begun in this folder: write your plan with `plan` first.",
                    )
                call.respondJson(ResultFormatter.huntToMap(hunt))
            } else {
                call.respondJson(mapOf("hunt" to current))
            }
        }
        route.get("/api/find-bugs/hunts/one") {
            val id = call.request.queryParameters["id"] ?: ""
            val root = resolveRoot()
            // The hunt is looked up only within the open folder.
            val hunt = findBugs.huntById(root, id)
                ?: throw HttpException(404, "That hunt is no longer kept.")
            call.respondJson(hunt)
        }
        route.get("/api/find-bugs/knowledge") {
            val root = resolveRoot(call.request.queryParameters["root"])
            val facts = findBugs.listKnowledge(root)
            if (call.request.queryParameters["format"] == "cli") {
                // format=cli reshapes the facts through ResultFormatter; any other format sends
                // the facts as they are.
                call.respondJson(ResultFormatter.knowledgeToMap(facts))
            } else {
                call.respondJson(facts)
            }
        }
        route.post("/api/find-bugs/knowledge") {
            val request = call.receiveJson(LearnRequest::class.java, 600_000)
            // A request with a root comes from the agent, one without from the person.
            val source = if (request.root == null) "person" else "agent"
            val root = resolveRoot(request.root)
            // Timestamps, revision and source are always set here, so whatever the client sent
            // for them is ignored. Example: an incoming fact with revision 7 is stored as revision 1.
            val facts = request.facts.map { fact ->
                fact.copy(createdAt = 0L, updatedAt = 0L, revision = 1, source = source)
            }
            // The source is passed to the runner again alongside the already stamped facts.
            call.respondJson(findBugs.learnFacts(root, facts, source))
        }
        route.post("/api/find-bugs/knowledge/forget") {
            val request = call.receiveJson(ForgetRequest::class.java)
            val root = resolveRoot(request.root)
            call.respondJson(mapOf("forgotten" to findBugs.forgetFact(root, request.key)))
        }
        route.post("/api/find-bugs/knowledge/prune") {
            val root = resolveRoot()
            call.respondJson(mapOf("forgotten" to findBugs.pruneKnowledge(root)))
        }
        route.post("/api/find-bugs/hunts/plan") {
            val request = call.receiveJson(PlanRequest::class.java, 200_000)
            val root = resolveRoot(request.root)
            // The plan's checks are handed over as they were sent, once the body's root matches
            // the open folder.
            call.respondJson(findBugs.planHunt(root, request.checks))
        }
        route.post("/api/find-bugs/hunts/skip") {
            val request = call.receiveJson(SkipRequest::class.java)
            val root = resolveRoot(request.root)
            call.respondJson(findBugs.skipCheck(root, request.check, request.why))
        }
        route.get("/api/find-bugs/live") {
            // This stream is not tied to a folder. Every live event from the runner is sent under
            // its own type, with its picture paths made into URLs.
            ResponseWriter.respondStream(call, findBugs.liveEvents()) { sink, event -> sink.send(event.type, urlEvent(event)) }
        }
        route.post("/api/find-bugs/hunt") { huntRoute() }
        route.post("/api/find-bugs/skills/check") { skillCheckRoute() }
        route.get("/api/find-bugs/picture") {
            // A missing, malformed or refused path answers a bare 404 with no message.
            val picture = loadPicture(call.request.queryParameters["path"])
            if (picture == null) {
                call.respond(HttpStatusCode.NotFound)
            } else {
                // picture.first is the MIME type and picture.second holds the bytes.
                call.respondBytes(200, picture.first, picture.second)
            }
        }
    }

    private suspend fun RoutingContext.devicesRoute() = call.respondJson(DeviceLister.listDevices())

    /**
     * PageRoute needs the controller for its tool command when the request names no caller.
     */
    private suspend fun RoutingContext.guideRoute() = PageRoute(this@FindBugsController).handle(this)

    private suspend fun RoutingContext.screenRoute() = FrameRoute().handle(this)

    private suspend fun RoutingContext.skillCheckRoute() = SkillRouteHandler(this@FindBugsController).handle(this)

    /** The local apps and the devices, looked up together. */
    private suspend fun RoutingContext.listTargets(call: ApplicationCall): Map<String, List<Any>> =
        coroutineScope { ReportBuilder(this@FindBugsController, this@listTargets).buildReport(this) }

    /**
     * The install's progress and its end, as events. The stream has begun by now, so a refusal
     * (an unknown need, a download this build can't make) ends it with an `error` event.
     */
    private fun installWithSink(id: String, engine: WebEngine, sink: EventSink) {
        try {
            // Each progress callback sends a progress event in whole seconds. The final map also
            // gets the engine added under `web`.
            val done = setup.install(id) { took -> sink.send("progress", mapOf("id" to id, "seconds" to took.inWholeSeconds)) }
            sink.send("done", done + ("web" to engine))
        } catch (refused: RuntimeException) {
            // Only a RuntimeException becomes an error event, and its message may be null.
            sink.send("error", mapOf("id" to id, "message" to refused.message))
        }
    }

    /**
     * Runs a saved test, a draft or the project's own test files, and streams the first answer:
     * `result` when the run ends within `wait` seconds (the CLI's 90 by default), else `running`
     * with the id that `runs/result` takes; `stopped` when it was stopped.
     */
    private suspend fun RoutingContext.runRoute() {
        val request = call.receiveJson(FlowRequest::class.java, 600_000)
        val root = resolveRoot(request.root)
        // The first field set among path, source and files picks the test, so a request with both
        // path and source runs the saved test.
        val ref = when {
            request.path != null -> TestRef.Saved(request.path)
            request.source != null -> TestRef.Draft(request.source)
            request.files.isNotEmpty() -> TestRef.Project(request.files)
            else -> throw HttpException(400, "Name a saved test `path`, a draft `source` or the project's `files`.")
        }
        // The optional check from the request goes through prepareRun before the run starts.
        val checks = findBugs.prepareRun(root, request.check)
        // For example, no wait gives 90 s, wait=0 gives 0 s and wait=1000 gives 600 s.
        val wait = (request.wait ?: 90L).coerceIn(0L, 600L).seconds
        val events = findBugs.runTest(root, ref, request.device, wait, checks, "agent")
        // Each event is sent under its own type, just as runTest emits it.
        ResponseWriter.respondStream(call, events) { sink, event -> sink.send(event.type, event) }
    }

    /** Hands the hunt to the agent, with the whole request as its brief, and answers how it ended. */
    private suspend fun RoutingContext.huntRoute() {
        val request = call.receiveJson(HuntRequest::class.java, 200_000)
        // HuntRequest carries no root, so this call only requires an open folder.
        resolveRoot()
        // The whole request, serialized by Json.write, becomes the query for the agent. The route
        // answers only after the agent's event stream completes.
        call.respondJson(HuntEndLookup(this@FindBugsController, Json.write(request)).find())
    }

    /**
     * Used by the origins, apps/live and targets routes. The root may be null when no folder is
     * open.
     */
    internal suspend fun loadLocalApps(call: ApplicationCall): List<LocalApp> {
        /**
         * The addressable local apps for the bar's dropdown. The default port and the
         * ports of a local Origin or Referer of this request are passed as preferred.
         */
        val root = rootSupplier()
        val ignorePatterns = extraPatternsSupplier()
        val ports = setOf(defaultPort) + originPorts(call)
        // Console text is loaded only when a root exists; see ConsoleTextLookup.
        val consoles = ConsoleTextLookup(root, this).load()
        return LocalApps.discover(root, ignorePatterns, ports, consoles)
    }

    // Ports of the Origin and Referer headers whose host is an allowed one.
    private fun originPorts(call: ApplicationCall): List<Int> =
        listOfNotNull(call.request.headers["Origin"], call.request.headers["Referer"]).mapNotNull { header ->
            runCatching { URI(header) }
                .getOrNull()
                ?.takeIf { it.host in allowedHosts }
                ?.port
                ?.takeIf { it > 0 }
        }

    internal suspend fun awaitHuntEnd(events: Flow<Pair<Int, AgentEvent>>): HuntEnd {
        /**
         * Reports how the event stream ended: "interrupted" with the reason when one was
         * seen, otherwise "finished".
         */
        var error: String? = null
        // Every ErrorEvent overwrites the one before, so errors "a" then "b" end as interrupted
        // with "b". The stream is collected to its end before the method answers.
        events.collect { (_, event) -> if (event is ErrorEvent) error = event.error }
        return error?.let { HuntEnd("interrupted", it) } ?: HuntEnd("finished")
    }

    private suspend fun isKnownProvider(requested: String?, clientId: String?): Boolean {
        /**
         * Whether the requested provider or, when none is given, the provider of the given
         * agent session is a known provider, compared lowercased. A session whose provider
         * can't be read counts as unknown.
         */
        if (knownProviders.isEmpty()) return false
        requested?.trim()?.lowercase()?.takeIf(String::isNotEmpty)?.let { return it in knownProviders }
        val session = clientId ?: return false
        val provider = runCatching { agents.sessionDetail(session).session.provider }
            .getOrNull()
            ?.lowercase()
            ?: return false
        return provider in knownProviders
    }

    // Reads at most the last LOG_TAIL_BYTES of a console log.
    private fun readConsoleTail(path: Path): Map<String, Any> = try {
        Files.newByteChannel(path).use { channel ->
            val size = channel.size()
            // For example, a 3,145,728-byte log gives omitted 2,097,152 and reads the last
            // 1,048,576 bytes, while a 500-byte log gives omitted 0 and reads all 500.
            val omitted = (size - LOG_TAIL_BYTES).coerceAtLeast(0L)
            channel.position(omitted)
            // The buffer holds at most LOG_TAIL_BYTES, so the toInt conversion cannot overflow.
            val buffer = ByteBuffer.allocate((size - omitted).toInt())
            // A read may return fewer bytes than asked, so the loop goes on until the buffer is
            // full or the channel reports end of stream with -1.
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
            }
            // Cutting at a byte offset can split a multi-byte UTF-8 character at the start; the
            // String constructor decodes such bytes as replacement characters.
            mapOf(
                "text" to String(buffer.array(), StandardCharsets.UTF_8),
                "omitted" to omitted
            )
        }
    } catch (e: IOException) {
        // Any I/O failure, such as a log removed after its run, answers 404.
        throw HttpException(404, "That run's console can no longer be read.")
    }

    /**
     * Used by all three requirements routes. A null from the runner means there is no requirement
     * store.
     */
    private fun requireRequirements(): LineSource = findBugs.requirements()
        ?: throw HttpException(
            503,
            "Requirements are not kept in this build."
        )

    private suspend fun requireFixableIssue(
        root: Path,
        id: String
    ): BugIssue {
        /**
         * Looks up a listed bug that carries a suggested fix: 404 when the bug is no longer
         * listed, 400 when it has no fix.
         */
        val issue = findBugs.findIssue(root, id)
            ?: throw HttpException(404, "That bug is no longer listed.")
        if (issue.report.fix == null) {
            throw HttpException(400, "This bug has no suggested fix.")
        }
        return issue
    }

    /**
     * Undoes every edit, last first. False when undoing any of them failed.
     */
    private suspend fun undoEdits(ids: List<String>): Boolean {
        var ok = true
        // Reversed order takes back edits opposite to the order they were written, so a later edit
        // to the same file is undone before the one beneath it.
        for (id in ids.asReversed()) {
            // Failures don't stop the loop, so every edit is attempted; only ApiException is
            // absorbed.
            try {
                fixService.undoEdit(id)
            } catch (e: ApiException) {
                ok = false
            }
        }
        return ok
    }

    private suspend fun loadOwnSkills(
        root: Path,
        paths: List<String>
    ): List<OwnSkill> = runInterruptible(Dispatchers.IO) { readSkills(root, paths) }

    /**
     * Body of runners/answer: the question id and whether it is accepted.
     */
    internal data class AnswerRequest(val id: String = "", val accept: Boolean = false)

    /** The open workspace; when [requested] is given, it must name that same folder. */
    internal suspend fun resolveRoot(requested: String? = null): Path {
        /**
         * Both failures in this method answer 409.
         */
        val root = rootSupplier() ?: throw HttpException(409, "Open a folder to find bugs in it.")
        if (requested != null) {
            // toRealPath touches the file system, so the comparison runs on the IO dispatcher.
            val same = runInterruptible(Dispatchers.IO) {
                try {
                    // Both sides are compared as real paths, so a symlink or a path with `..` that
                    // leads to the open folder counts as the same. A path that does not exist
                    // fails toRealPath and counts as different.
                    Path.of(requested).toRealPath() == root.toRealPath()
                } catch (_: IOException) {
                    false
                }
            }
            if (!same) throw HttpException(409, "Another folder is open in the app.")
        }
        return root
    }

    /** The own skills at [paths], resolved against [root]; a skill that fails to load is skipped. */
    private fun readSkills(root: Path, paths: List<String>): List<OwnSkill> =
        paths.mapNotNull { path ->
            resolvePath(root, path)?.let { skill ->
                try {
                    OwnSkill.load(skill)
                } catch (_: IllegalArgumentException) {
                    null
                } catch (_: IOException) {
                    null
                }
            }
        }

    /** A path string resolved against [root]: `~` expands, relative paths anchor at the root. */
    internal fun resolvePath(root: Path, raw: String): Path? {
        val path = raw.trim()
        // A blank input gives null, which SkillRouteHandler turns into a 400.
        if (path.isEmpty()) return null
        // Examples with root /w: `~` gives the home directory, `~/a` gives home/a and `src/../b`
        // gives /w/b. An absolute `/etc/x` stays /etc/x, since resolve returns an absolute
        // argument as it is, and `~user` is not expanded.
        val expanded = when {
            path == "~" || path.startsWith("~/") ->
                Path.of(System.getProperty("user.home")).resolve(path.removePrefix("~").removePrefix("/"))
            else -> root.resolve(path)
        }
        // normalize drops `.` and `..` segments once the path is absolute.
        return expanded.toAbsolutePath().normalize()
    }

    /** A picture URL for a path, when it lies under [dataPath]; otherwise none. */
    private fun urlPicture(path: String?): String? {
        if (path == null) return null
        val file = Path.of(path)
        // Path.startsWith compares whole name elements, so /data2/x does not count as under /data.
        if (!file.startsWith(dataPath)) return null
        // For example, with dataPath /d, the path /d/runs/<id>/1.png becomes
        // path=runs%2F<id>%2F1.png, because URLEncoder encodes the slashes. loadPicture then
        // receives the decoded relative path.
        val relative = URLEncoder.encode(dataPath.relativize(file).toString(), StandardCharsets.UTF_8)
        return "/api/find-bugs/picture?path=$relative"
    }

    /** Swap image paths on events for picture URLs. */
    private fun urlEvent(event: CheckEvent): CheckEvent =
        event.copy(
            picture = urlPicture(event.picture)?.let { url -> if (event.frame != null) "$url&frame=${event.frame}" else url },
            pictures = event.pictures.mapNotNull(::urlPicture),
            issue = event.issue?.urlIssue(),
        )

    // A test's last run is named by id and status only, with no pictures to swap.
    private fun TestFlow.urlFlow(): TestFlow = this

    /**
     * Only the picture list changes. A path outside the data path is dropped, because urlPicture
     * returns null for it.
     */
    private fun RunEvidence.urlEvidence(): RunEvidence =
        copy(pictures = pictures.mapNotNull(::urlPicture))

    /**
     * As for evidence, each picture path becomes a URL, and any path outside the data path is
     * dropped from the list.
     */
    private fun BugIssue.urlIssue(): BugIssue = copy(pictures = pictures.mapNotNull(::urlPicture))

    /** Picture bytes for a served url path, or none. Only the relative form is served, and only inside the
     *  data dir: the url path is attacker-chosen, so it must never name an arbitrary file on the machine. */
    private suspend fun loadPicture(relative: String?): Pair<String, ByteArray>? =
        runInterruptible(Dispatchers.IO) {
            // A local function, so each refusal can simply return null from inside the
            // runInterruptible block.
            fun picture(): Pair<String, ByteArray>? {
                if (relative == null) return null
                // A string that Path.of rejects gives null instead of an exception.
                val path = runCatching { Path.of(relative) }.getOrNull() ?: return null
                // Only pictures in run folders (`runs/<uuid>/...`) are served.
                if (
                    path.isAbsolute || path.nameCount < 3 || path != path.normalize() ||
                    path.getName(0).toString() != "runs"
                ) return null
                // The second part must be a run id.
                runCatching { UUID.fromString(path.getName(1).toString()) }.getOrNull() ?: return null
                // The extension is matched exactly, so only lowercase jpg and png are served. A
                // name without a dot is taken whole as its extension and refused.
                val mime = when (path.fileName.toString().substringAfterLast('.')) {
                    "jpg" -> "image/jpeg"
                    "png" -> "image/png"
                    else -> return null
                }
                // With links resolved, the file must still lie inside its run folder under the data dir.
                val runDir = dataPath.resolve(path.subpath(0, 2))
                // toRealPath fails for a missing folder or file, and runCatching turns that into
                // null. A directory at the path is refused by isRegularFile.
                val real = runCatching {
                    val base = runDir.toRealPath()
                    dataPath.resolve(path).toRealPath().takeIf {
                        base.startsWith(dataPath.toRealPath()) && it.startsWith(base) && Files.isRegularFile(it)
                    }
                }.getOrNull() ?: return null
                // The whole file is read into memory.
                return Pair(mime, Files.readAllBytes(real))
            }
            picture()
        }

    /**
     * Sent whole to the agent as the hunt brief; the controller itself reads none of these fields.
     */
    internal data class HuntRequest(
        val ask: String? = null,
        val sessionId: String? = null,
        val provider: String? = null,
        val model: String? = null,
        val effort: String? = null,
        val mode: String? = null,
        val base: String? = null,
        val head: String? = null,
        val web: String? = null,
        val webChanged: Boolean = false,
        val pr: HuntScope.PullRequest? = null,
        val changes: Boolean = false,
        val named: List<String> = emptyList(),
        val resume: Boolean = false,
        val rewrite: RewriteRequest? = null,
        val knowledge: String? = null,
        val lensesOff: List<String> = emptyList(),
        val skills: List<String> = emptyList(),
    )

    /**
     * Body of the run route. Of path, source and files, the first one set picks the test, and wait
     * is clamped to 0..600 seconds.
     */
    internal data class FlowRequest(
        val path: String? = null,
        val source: String? = null,
        val device: String? = null,
        val root: String? = null,
        val wait: Long? = null,
        val files: List<String> = emptyList(),
        val check: String? = null,
    )

    /**
     * Carries a single id. It is shared by the routes for dismissing an issue, applying and
     * undoing a fix, undoing a test deletion, installing, stopping a run and removing a
     * requirement.
     */
    internal data class DismissRequest(
        val id: String = "",
    )

    /**
     * Body of knowledge/forget: the key of the fact to forget.
     */
    internal data class ForgetRequest(
        val root: String? = null,
        val key: String = "",
    )

    internal data class PlanRequest(
        val root: String? = null,
        val checks: List<Check> = emptyList(),
    )

    /**
     * Body of hunts/skip: the check to skip and the reason given.
     */
    internal data class SkipRequest(
        val root: String? = null,
        val check: String = "",
        val why: String = "",
    )

    /**
     * Part of a HuntRequest; it reaches the agent only inside the serialized request.
     */
    internal data class RewriteRequest(
        val test: String = "",
        val run: String? = null,
    )

    /**
     * Body of the requirements POST; the title is passed along with either a file or text.
     */
    internal data class RequirementRequest(
        val file: String? = null,
        val text: String? = null,
        val title: String? = null,
        val root: String? = null,
    )

    /**
     * Body of the issues POST; the report is filed under the root once it is checked.
     */
    internal data class IssueRequest(
        val root: String? = null,
        val report: IssueReport = IssueReport(),
    )

    internal data class LearnRequest(
        val root: String? = null,
        val facts: List<Fact> = emptyList(),
    )

    /**
     * Shared by the propose, start and stop routes; only propose reads the draft.
     */
    internal data class RunnerRequest(
        val root: String? = null,
        val runner: String? = null,
        val draft: RunnerDraft? = null,
    )

    /**
     * Body of tests/delete.
     */
    internal data class TestPathRequest(val path: String = "")
    /**
     * Body of skills/check, read through ResponseWriter.receive.
     */
    internal data class SkillCheckRequest(val path: String = "")

    /**
     * allowedHosts is compared with URI.host, which keeps the brackets of an IPv6 literal, so both
     * `[::1]` and `::1` appear in it.
     */
    companion object {
        /** A conservative host shape; rejects anything else. */
        val hostPattern = Regex("[A-Za-z0-9._:-]{1,128}")

        /**
         * Hosts whose Origin or Referer port is taken as a preferred local app port: loopback only.
         */
        private val allowedHosts = setOf("localhost", "127.0.0.1", "[::1]", "::1", "0:0:0:0:0:0:0:1")

        /**
         * Only the last megabyte of a console log is read; the count of skipped bytes is
         * reported as "omitted".
         */
        private const val LOG_TAIL_BYTES = 1_048_576

        /** Pattern a safe name must match. */
        val SAFE_NAME: Regex = Regex("[A-Za-z0-9._-]+")
    }
}

/**
 * Streams a device's screen: the device id is checked, the frames from FrameBridge are re-emitted,
 * and each one is sent as a frame event.
 */
private class FrameRoute {
    suspend fun handle(context: RoutingContext) {
        // A missing device becomes an empty string, which fails hostPattern because the pattern
        // needs 1 to 128 characters.
        val device = context.call.request.queryParameters["device"]?.trim() ?: ""
        if (!FindBugsController.hostPattern.matches(device)) {
            throw HttpException(400, "Name a phone or simulator by its id.")
        }
        val upstream = FrameBridge.open(device, {}).frames()
        // The wrapper re-emits each JPEG unchanged as a cold flow, so collection starts only when
        // respondStream collects it.
        val frames = flow {
            upstream.collect { jpeg -> emit(jpeg) }
        }
        // Stream each frame as a server-sent event
        ResponseWriter.respondStream(context.call, frames) { sink, jpeg ->
            sink.send("frame", mapOf("jpeg" to jpeg))
        }
    }
}

/**
 * Serves the guide as plain text, with its commands spelled for the caller.
 */
private class PageRoute(private val controller: FindBugsController) {
    suspend fun handle(context: RoutingContext) {
        // A blank page or self parameter counts as absent.
        val found = context.call.request.queryParameters["page"]?.trim()?.takeIf { it.isNotEmpty() }
        val agent = context.call.request.queryParameters["self"]?.trim()?.takeIf { it.isNotEmpty() }
        // Without a caller name, fall back to the controller's own command
        val cmd = agent?.let { CliLauncher.quoteShellArg(it) + " find-bugs" } ?: controller.tool()
        val body = try {
            // No page gives the overview. An unknown page makes page return null, which is raised
            // as an IllegalArgumentException so that both cases end in the same 400 below.
            if (found == null) FindBugsGuide.overview(cmd) else FindBugsGuide.page(found, cmd) ?: throw IllegalArgumentException("Unknown guide page: $found.")
        } catch (e: IllegalArgumentException) {
            throw HttpException(400, e.message ?: "Unknown guide page: $found.")
        }
        context.call.respondPlain(200, body)
    }
}

/**
 * Builds the targets answer; its origins list holds the apps' URLs in the same order as the apps.
 */
private class ReportBuilder(private val controller: FindBugsController, private val context: RoutingContext) {
    suspend fun buildReport(scope: CoroutineScope): Map<String, List<Any>> {
        // Both lookups start before either one is awaited, so they run concurrently. A failure in
        // one cancels the other through the enclosing coroutineScope.
        val appsDeferred = scope.async { controller.loadLocalApps(context.call) }
        val devicesDeferred = scope.async { DeviceLister.listDevices() }
        val apps = appsDeferred.await()
        val origins = apps.map { it.url }
        val devices = devicesDeferred.await()
        return mapOf("origins" to origins, "apps" to apps, "devices" to devices)
    }
}

private class SkillRouteHandler(
    private val controller: FindBugsController,
) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        val request = ResponseWriter.receive(call, FindBugsController.SkillCheckRequest::class.java)
        val project = controller.resolveRoot()
        // A blank path gives 400 through resolvePath returning null.
        val file = controller.resolvePath(project, request.path)
            ?: throw HttpException(400, "Give the path of a SKILL.md file.")
        val skill = try {
            // Loading blocks, so it runs on the IO dispatcher. A malformed skill raises an
            // IllegalArgumentException, whose message is passed to the client.
            runInterruptible(Dispatchers.IO) { OwnSkill.load(file) }
        } catch (problem: IllegalArgumentException) {
            throw HttpException(400, problem.message ?: "That file is not a skill.")
        } catch (_: IOException) {
            throw HttpException(400, "Could not read $file.")
        }
        ResponseWriter.respond(
            call,
            mapOf(
                "path" to file.toString(),
                "name" to skill.name,
                "description" to skill.description,
            ),
        )
    }
}

/**
 * Starts the agent's hunt stream with the serialized request, then waits for the stream to end.
 */
private class HuntEndLookup(
    private val controller: FindBugsController,
    private val query: String,
) {
    suspend fun find(): HuntEnd {
        val events = controller.agents.streamHunt(query, null)
        return controller.awaitHuntEnd(events)
    }
}

/**
 * Loads console text for a root that may be null.
 */
private class ConsoleTextLookup(
    private val root: Path?,
    private val controller: FindBugsController,
) {
    suspend fun load(): Map<Long, String> {
        // With no root, the loader is never called and the map is empty.
        if (root == null) return emptyMap()
        return controller.consoleTextLoader(root)
    }
}
