package com.altatix.cli.controller.review

import app.routes.AgentClient
import app.routes.ApiException
import app.routes.CodeService
import app.routes.EnvironmentSetup
import app.routes.FindBugsRunner
import app.routes.HttpException
import app.routes.ResultFormatter
import app.routes.receiveJson
import app.routes.respondBinary
import app.routes.respondEventStream
import app.routes.respondEvents
import app.routes.respondJson
import com.altatix.codewriter.Author
import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.target.LocalApps
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Serves the find-bugs HTTP API. Most routes resolve a folder root first and read or change only
 * that folder's tests, issues, hunts, requirements and knowledge.
 */
class FindBugsController(
    private val findBugs: FindBugsRunner,
    private val setup: EnvironmentSetup,
    private val agents: AgentClient,
    private val fixService: CodeService,
    private val rootResolver: suspend (String) -> String,
) {
    fun registerRoutes(route: Route) {
        route.get("/api/find-bugs/origins") { call.respondJson(origins(call)) }
        route.get("/api/find-bugs/devices") { devicesRoute() }
        route.get("/api/find-bugs/guide") { guideRoute() }
        route.get("/api/find-bugs/targets") {
            // listTargets runs inside a coroutineScope, so the reply is sent only after every
            // coroutine it starts has finished.
            call.respondJson(coroutineScope { listTargets(call) })
        }
        route.get("/api/find-bugs/apps/live") {
            // The same root is passed to the scan and to the liveTargets lambda, so both look at
            // one folder.
            val path = workspaceRoot()
            val apps = LocalApps.scan(
                path,
                agents,
                setOf(port) + originPorts(call),
                { liveTargets(path) },
            )
            call.respondEvents(apps, 5000L) { sink, list -> sink.send("apps", mapOf("apps" to list)) }
        }
        route.get("/api/find-bugs/tests") {
            val root = resolveRoot()
            call.respondJson(findBugs.listTests(root).map { toTestFlowView(it) })
        }
        route.post("/api/find-bugs/tests/delete") {
            val root = resolveRoot()
            val target = call.receiveJson(TestPathRequest::class.java).path
            // Only a path from this folder's listed tests may be deleted. Any other path gets a
            // 404 before any file is touched.
            val kept = findBugs.listTests(root).any { it.path == target }
            if (!kept) throw HttpException(404, "That is not one of this folder's saved tests.")
            // The delete is tied to the version just read. The returned id is what the undo route
            // takes.
            val basedOn = fixService.fetchFile(target).version
            call.respondJson(mapOf("undo" to fixService.deleteFile(target, basedOn).id))
        }
        route.post("/api/find-bugs/tests/delete/undo") {
            fixService.restoreDismissal(call.receiveJson(DismissRequest::class.java).id)
            call.respondJson(emptyMap<String, Any>())
        }
        route.get("/api/find-bugs/issues") {
            val root = resolveRoot()
            call.respondJson(findBugs.listIssues(root).map { toIssueView(it) })
        }
        route.post("/api/find-bugs/issues") {
            val request = call.receiveJson(IssueRequest::class.java, 200_000)
            val root = resolveRoot(request.root)
            call.respondJson(findBugs.fileIssue(root, request.report))
        }
        route.post("/api/find-bugs/issues/fix") {
            val root = resolveRoot()
            val id = call.receiveJson(DismissRequest::class.java).id
            val issue = requireFixableIssue(root, id)
            val fix = requireNotNull(issue.fix)
            // A fix that already has applied edits is not written again. A repeated request just
            // gets the current view back.
            if (fix.applied.isNotEmpty()) {
                call.respondJson(toIssueView(issue))
                return@post
            }
            // Undo ids are collected in the same order as the edits. On a mismatch the edits
            // already written can be taken back, and on success the ids are recorded with the
            // issue.
            val undos = ArrayList<String>()
            for ((path, find, replace) in fix.edits) {
                try {
                    undos.add(fixService.replaceText(path, find, replace, author = Author.ASSISTANT).id)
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
            // If applyFix gives back null, the reply falls back to the issue as it was read before
            // the edits.
            val recorded = findBugs.applyFix(root, issue.id, undos)
            call.respondJson(toIssueView(recorded ?: issue))
        }
        route.post("/api/find-bugs/issues/fix/undo") {
            val root = resolveRoot()
            val id = call.receiveJson(DismissRequest::class.java).id
            val issue = requireFixableIssue(root, id)
            val fix = requireNotNull(issue.fix)
            val applied = fix.applied
            // With no applied edits there is nothing to undo. If undoEdits reports false, the
            // applied record is left as it was and a 409 is sent.
            if (applied.isNotEmpty() && !undoEdits(applied)) {
                throw HttpException(
                    409,
                    "A file changed after the fix was applied, so it could not all be taken back. " +
                        "Look at the changed files in the editor.",
                )
            }
            // An empty list clears the applied record, so the fix can be applied again later.
            val recorded = findBugs.applyFix(root, issue.id, emptyList())
            call.respondJson(toIssueView(recorded ?: issue))
        }
        route.post("/api/find-bugs/issues/dismiss") {
            val pr = findBugs
            val root = resolveRoot()
            pr.dismissIssue(root, call.receiveJson(DismissRequest::class.java).id)
            call.respondJson(emptyMap<String, Any>())
        }
        route.get("/api/find-bugs/runners") {
            val root = resolveRoot(call.request.queryParameters["root"])
            val runners = findBugs.runnerFinder().listRunners(root)
            // With format=cli the reply is the bare runner list. Otherwise it is wrapped together
            // with the proposals.
            if (call.request.queryParameters["format"] == "cli") {
                call.respondJson(runners)
            } else {
                call.respondJson(mapOf("runners" to runners, "proposals" to findBugs.proposals()))
            }
        }
        route.post("/api/find-bugs/runners/propose") {
            val request = call.receiveJson(RunnerRequest::class.java, 100_000)
            val root = resolveRoot(request.root)
            val pr = findBugs
            // A draft takes precedence over a runner name. A missing runner name is sent as an
            // empty string.
            val proposed = if (request.draft == null) {
                pr.proposeRunner(root, request.runner ?: "")
            } else {
                pr.proposeFromDraft(root, request.draft)
            }
            call.respondJson(proposed)
        }
        route.post("/api/find-bugs/runners/start") {
            val request = call.receiveJson(RunnerRequest::class.java)
            val runners = findBugs.runnerFinder()
            val root = resolveRoot(request.root)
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
            call.respondJson(mapOf("answered" to findBugs.answerQuestion(request.id, request.accept)))
        }
        route.get("/api/find-bugs/setup") {
            val engine = WebEngine.parse(call.request.queryParameters["web"])
            call.respondJson(setup.install(engine))
        }
        route.post("/api/find-bugs/setup/install") {
            val id = call.receiveJson(DismissRequest::class.java).id
            val engine = WebEngine.parse(call.request.queryParameters["web"])
            // The prompt is dismissed before the install stream starts, so this happens even if
            // the stream later fails.
            setup.dismissPrompt(id)
            call.respondEventStream { sink -> installWithSink(id, engine, sink) }
        }
        route.post("/api/find-bugs/run") { runRoute() }
        route.post("/api/find-bugs/runs/stop") {
            resolveRoot()
            val pr = findBugs
            val runId = call.receiveJson(DismissRequest::class.java).id
            call.respondJson(mapOf("stopped" to pr.stopRun(runId)))
        }
        route.get("/api/find-bugs/runs/result") {
            resolveRoot(call.request.queryParameters["root"])
            val runId = call.request.queryParameters["id"] ?: ""
            val waitSeconds = call.request.queryParameters["wait"]?.toLongOrNull() ?: 0L
            // The wait is clamped to 0–600 seconds. Examples: "-5" gives 0, "900" gives 600, and a
            // value that is not a number gives 0.
            val wait = waitSeconds.coerceIn(0L, 600L).seconds
            val event = findBugs.checkResult(runId, wait)
                ?: throw HttpException(
                    404,
                    "No run has the id $runId. A run stopped before its verdict is not kept: run the test again.",
                )
            call.respondJson(toCheckView(event))
        }
        route.get("/api/find-bugs/runs/one") {
            resolveRoot()
            val runId = call.request.queryParameters["id"] ?: ""
            // Duration.ZERO makes checkResult return at once with whatever is kept now.
            val evidence = findBugs.checkResult(runId, Duration.ZERO)?.evidence
                ?: throw HttpException(404, "That run is no longer kept.")
            call.respondJson(toEvidenceView(evidence))
        }
        route.get("/api/find-bugs/runs/log") {
            resolveRoot()
            val runId = call.request.queryParameters["id"] ?: ""
            val log = findBugs.checkResult(runId, Duration.ZERO)?.evidence?.log
            // Only a log under the log root is read.
            val file = log?.let { Path.of(it) }?.takeIf { it.startsWith(logRoot) }
                ?: throw HttpException(404, "That run kept no console.")
            // The console file is read on the IO dispatcher and can be interrupted, so a slow read
            // does not block the request coroutine and is stopped if the call is cancelled.
            val tail = runInterruptible(Dispatchers.IO) { readConsoleTail(file) }
            call.respondJson(tail)
        }
        route.get("/api/find-bugs/screen") { screenRoute() }
        route.get("/api/find-bugs/requirements") {
            val root = resolveRoot(call.request.queryParameters["root"])
            call.respondJson(requirements().listRequirements(root))
        }
        route.post("/api/find-bugs/requirements") {
            val request = call.receiveJson(RequirementRequest::class.java, 300_000)
            val root = resolveRoot(request.root)
            // A file takes precedence over pasted text. A request with neither gets a 400.
            val requirement = if (request.file == null) {
                if (request.text == null) {
                    throw HttpException(400, "A requirement is a `file` of the folder or pasted `text`.")
                }
                requirements().addText(root, request.text, request.title)
            } else {
                requirements().addFile(root, request.file, request.title)
            }
            call.respondJson(requirement)
        }
        route.post("/api/find-bugs/requirements/remove") {
            val root = resolveRoot()
            val pe = requirements()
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
            val pr = findBugs
            // Without a root parameter the latest hunt is returned. With one, the current hunt for
            // that root is returned.
            val current = if (given == null) pr.latestHunt(root) else pr.currentHunt(root)
            if (call.request.queryParameters["format"] == "cli") {
                // A hunt with an empty id counts as none for the cli format, so it gets a 404
                // instead of an empty map.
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
            val pr = findBugs
            val root = resolveRoot()
            val hunt = pr.huntById(root, id)
                ?: throw HttpException(404, "That hunt is no longer kept.")
            call.respondJson(hunt)
        }
        route.get("/api/find-bugs/knowledge") {
            val pr = findBugs
            val root = resolveRoot(call.request.queryParameters["root"])
            val facts = pr.listKnowledge(root)
            if (call.request.queryParameters["format"] == "cli") {
                call.respondJson(ResultFormatter.knowledgeToMap(facts))
            } else {
                call.respondJson(facts)
            }
        }
        route.post("/api/find-bugs/knowledge") {
            val request = call.receiveJson(LearnRequest::class.java, 600_000)
            // A request with a root comes from the agent, one without from the person.
            val source = if (request.root == null) "person" else "agent"
            val pr = findBugs
            val root = resolveRoot(request.root)
            // Stamp, timestamps, count and source are always set here, so whatever the client sent
            // for them is ignored. Example: an incoming fact with count 7 is stored as count 1.
            val facts = request.facts.map { fact ->
                fact.copy(stamp = null, learnedAt = 0L, checkedAt = 0L, count = 1, source = source)
            }
            call.respondJson(pr.learnFacts(root, facts, source))
        }
        route.post("/api/find-bugs/knowledge/forget") {
            val request = call.receiveJson(ForgetRequest::class.java)
            val pr = findBugs
            val root = resolveRoot(request.root)
            call.respondJson(mapOf("forgotten" to pr.forgetFact(root, request.key)))
        }
        route.post("/api/find-bugs/knowledge/prune") {
            val pr = findBugs
            val root = resolveRoot()
            call.respondJson(mapOf("forgotten" to pr.pruneKnowledge(root)))
        }
        route.post("/api/find-bugs/hunts/plan") {
            val request = call.receiveJson(PlanRequest::class.java, 200_000)
            val pr = findBugs
            val root = resolveRoot(request.root)
            call.respondJson(pr.planHunt(root, request.checks))
        }
        route.post("/api/find-bugs/hunts/skip") {
            val request = call.receiveJson(SkipRequest::class.java)
            val pr = findBugs
            val root = resolveRoot(request.root)
            call.respondJson(pr.skipCheck(root, request.check, request.why))
        }
        route.get("/api/find-bugs/live") {
            call.respondEvents(findBugs.liveEvents()) { sink, event -> sink.send(event.type, toCheckView(event)) }
        }
        route.post("/api/find-bugs/hunt") { huntRoute() }
        route.post("/api/find-bugs/skills/check") { skillCheckRoute() }
        route.get("/api/find-bugs/picture") {
            val picture = readPicture(call.request.queryParameters["path"])
            // A picture that cannot be read gets a bare 404 with no message.
            if (picture == null) {
                call.respond(HttpStatusCode.NotFound)
            } else {
                call.respondBinary(200, picture.first, picture.second)
            }
        }
    }
}
