/*
 * Serves the bug review HTTP API and its web socket feeds for a commit range named by the base and
 * head query parameters, mostly passing those straight to an injected service and responding with
 * its result. installRoutes registers every handler on the given Route, and the handlers share the
 * constructor's collaborators, several of which are nullable: a null one makes some endpoints fail
 * with an ApiException and makes the feeds fall back to an empty flow. Each web socket route
 * builds a Flow of encoded binary events, hands it to startPump and then waits in awaitPump, all
 * under one outbox policy. activeReviews merges draft and test state into one list, which serves
 * both the plain GET and the live feed.
 */
package app.routes

import com.altatix.bugreview.test.evidence.RowsKept
import com.altatix.cli.review.HeadStatuses
import com.altatix.cli.review.ReviewEvidence
import com.altatix.client.Json
import com.altatix.client.request.RequirementReformatRequest
import com.altatix.client.request.RequirementSourceRequest
import com.altatix.client.request.RequirementsSaveRequest
import com.altatix.client.request.ReviewTestRequest
import com.altatix.client.response.ActiveReviewResponse
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.RunDiagnosticResponse
import com.altatix.client.response.RunLiveResponse
import com.altatix.codereview.github.PullHeadMoved
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import com.altatix.workspace.watch.RefMoved
import io.ktor.server.application.install
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * Routes of the bug review: canvas, tests, QA plan, requirements, traces, evidence,
 * head tracking and the live web socket feeds.
 */
public class BugReviewRoutes(
    private val reviewService: ReviewService,
    private val testRunner: ReviewClient,
    private val requirementsService: RequirementsService,
    private val draftStore: DraftStore,
    internal val traceStore: ArtifactStore?,
    private val workspaceStore: WorkspaceStore?,
    private val rowsKept: RowsKept?,
    private val sequences: SequenceCollector?,
    private val headStatuses: HeadStatuses?,
    private val refMoved: Flow<RefMoved>?,
    private val pullHeadMoved: Flow<PullHeadMoved>?,
    private val evidence: ReviewEvidence?,
    private val runDiagnostics: suspend (String, List<DraftLogLine>) -> List<RunDiagnosticResponse>,
    private val runLive: (String, String, List<DraftLogLine>, String) -> RunLiveResponse,
    private val readBytes: (suspend (String) -> ByteArray?)?,
    /** null ⇒ requirement formatting isn't enabled here. */
    private val reformatter: Reformatter?,
    /** The live review drafts, if any. */
    private val draftSource: DraftService?,
    private val currentToken: () -> String?,
) {
    /**
     * Built once when the routes object is created, so every run/evidence request shares this
     * assembler; it is given workspaceStore as its artifact store, not traceStore.
     */
    private val evidenceService = RunEvidenceAssembler(
        client = testRunner,
        artifactStore = workspaceStore,
        rowsKept = rowsKept,
        sequences = sequences,
        reviewEvidence = evidence,
        diagnosticsSource = runDiagnostics,
        liveResponseBuilder = runLive,
    )

    /**
     * Nothing is served until this runs. Handlers read collaborators such as reformatter and
     * traceStore at request time, not at registration.
     */
    public fun installRoutes(route: Route) {
        route.get("/api/bugreview/canvas") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            // Only the exact value "true" selects the quick canvas; an absent or different value
            // builds the full one. The canvas is built before the range is marked viewed, so if
            // building throws, nothing is marked.
            val canvas = if (call.request.queryParameters["quick"] == "true") reviewService.quickCanvas(base, head) else reviewService.canvas(base, head)
            // Marks the range as viewed for the current token, if there is one.
            currentToken()?.let { token -> draftStore.markViewed(token, base, head) }
            call.respond(canvas)
        }
        route.post("/api/bugreview/test") {
            val request = call.receive(ReviewTestRequest::class.java)
            call.respond(testRunner.run(request))
        }
        route.post("/api/bugreview/test/stop") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            call.respond(testRunner.stop(base, head))
        }
        route.get("/api/bugreview/test") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            call.respond(testRunner.testStatus(base, head))
        }
        route.get("/api/bugreview/qa/plan") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            call.respond(testRunner.qaPlan(base, head))
        }
        route.get("/api/bugreview/requirements") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            call.respond(requirementsService.requirements(base, head))
        }
        route.post("/api/bugreview/requirements/open") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            call.respond(requirementsService.openRequirements(base, head))
        }
        route.post("/api/bugreview/requirements/source") {
            val request = call.receive(RequirementSourceRequest::class.java, 300000)
            call.respond(requirementsService.addSource(request))
        }
        route.get("/api/bugreview/requirements/sessions") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            call.respond(requirementsService.sessions(base, head))
        }
        route.post("/api/bugreview/requirements/source/remove") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            val id = call.queryParam("id")
            call.respond(requirementsService.removeSource(base, head, id))
        }
        route.post("/api/bugreview/requirements/save") {
            val request = call.receive(RequirementsSaveRequest::class.java, 300000)
            call.respond(requirementsService.save(request.base, request.head, request.requirements))
        }
        route.post("/api/bugreview/requirements/confirm") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            call.respond(requirementsService.confirm(base, head))
        }
        route.post("/api/bugreview/requirements/skip") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            call.respond(requirementsService.skip(base, head))
        }
        route.post("/api/bugreview/requirements/reopen") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            call.respond(requirementsService.reopen(base, head))
        }
        route.post("/api/bugreview/requirements/reformat") {
            // Copying to a local lets the null check hold for the call below, and the 503 is
            // thrown before the request body is read.
            val r = reformatter
                ?: throw ApiException("REFORMAT_UNAVAILABLE", "Requirement formatting is not enabled here.", 503)
            val request = call.receive(RequirementReformatRequest::class.java, 300000)
            call.respond(r.reformat(request))
        }
        route.get("/api/bugreview/active") {
            call.respond(activeReviews())
        }
        // Redirects to the trace viewer when the trace can be opened.
        route.get("/api/bugreview/trace/viewer") {
            val trace = call.queryParam("trace")
            val store = traceStore
            // The check short-circuits, so availability is never called without a store, and a
            // missing store and an unavailable trace give the same 404. The availability lookup
            // runs on the IO dispatcher because it is treated as blocking work.
            if (store == null || !withContext(Dispatchers.IO) { store.availability(trace).available }) throw traceViewerError()
            // A temporary redirect is not cached by clients, so each visit goes through the
            // availability check again.
            call.respondRedirect(ArtifactStore.viewerLink("/api/bugreview/trace/viewer", "/api/bugreview/trace/file", trace), permanent = false)
        }
        route.get("/api/bugreview/trace/viewer/{path...}") {
            // The tailcard parameter yields one entry per path segment; orEmpty turns an absent
            // value into an empty list, which still reaches store.load.
            val path = call.parameters.getAll("path").orEmpty()
            val store = traceStore ?: throw notFoundError()
            // A missing store and a file that load cannot find both answer 404, so a client cannot
            // tell them apart.
            val file = withContext(Dispatchers.IO) { store.load(path) } ?: throw notFoundError()
            call.respondFile(file.toFile())
        }
        // Trace files are served with byte-range support.
        route.route("/api/bugreview/trace/file") {
            // PartialContent is installed on this sub-route only, so byte ranges apply to trace
            // files and not to the other routes.
            installPartialRoute(this)
        }
        route.get("/api/bugreview/run/evidence") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            call.respond(evidenceService.collectEvidence(base, head))
        }
        route.get("/api/bugreview/evidence/push") {
            // The local shadows the nullable property, so the calls below see a non-null value;
            // without a configured evidence source the route answers 404.
            val evidence = evidence ?: throw notFoundError()
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            call.respond(withContext(Dispatchers.IO) { evidence.checkStatus(base, head) })
        }
        // Status of the range's head.
        route.get("/api/bugreview/head") {
            // A missing headStatuses and an unresolvable range both end in HEAD_UNKNOWN.
            val at = headStatuses?.resolveStatus(call.queryParam("base"), call.queryParam("head"))
                ?: throw ApiException("HEAD_UNKNOWN", "The range's head cannot be read.", 404)
            call.respond(at)
        }
        // Records the range as reviewed, at the moved head when the reviewed head has moved.
        route.post("/api/bugreview/review-again") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            val at = headStatuses?.resolveStatus(base, head)
            // The moved head is taken only when the requested head is the one last reviewed.
            // Example: reviewed abc, current def, moved true, head abc gives newHead def; with
            // head xyz, newHead is null and xyz itself is recorded.
            val newHead = at?.takeIf { it.moved && head == it.reviewed }?.current
            // The moved head has to be readable here before it is recorded.
            if (newHead != null && headStatuses?.resolveStatus(base, newHead) == null) {
                // Only the first eight characters of the head go into the 409 message.
                throw ApiException("REVIEW_AGAIN_FETCH", "The pull request's new head ${newHead.take(8)} is not here yet. Fetch the pull request, then review again.", 409)
            }
            // Without headStatuses nothing is recorded, yet the response below is still sent.
            headStatuses?.recordReviewed(base, newHead ?: head)
            // Answers {"head": def, "from": abc} when the head moved and {"head": abc} otherwise;
            // listOfNotNull drops "from" when there is no new head.
            call.respond(mapOf("head" to (newHead ?: head)) + listOfNotNull(newHead?.let { "from" to head }))
        }
        route.get("/api/bugreview/run/marks") {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            // A blank from is passed on as null rather than as an empty string.
            val from = call.queryParam("from").ifBlank { null }
            call.respond(reviewService.marks(base, head, from))
        }
        // Pushes head moves: the local ref moved, or the pull request's head moved.
        route.webSocketRoute("/api/bugreview/head/watch", outboxPolicy) {
            val head = call.queryParam("head")
            // Only moves of the ref equal to the requested head pass; with no refMoved source this
            // half contributes nothing.
            val headMoved = (refMoved ?: emptyFlow()).filter { it.ref == head }.map { encodeEvent("refMoved", "event" to it) }
            val base = call.queryParam("base")
            // Pull request moves must match both base and head, unlike ref moves, which match on
            // head alone.
            val prMoved = (pullHeadMoved ?: emptyFlow())
                .filter { it.base == base && it.head == head }
                .map { encodeEvent("pullHeadMoved", "event" to it) }
            // merge interleaves both sources in arrival order; an empty source completes at once
            // without ending the other.
            startPump(merge(headMoved, prMoved))
            awaitPump()
        }
        // Live test progress for the range.
        route.webSocketRoute("/api/bugreview/test/live", outboxPolicy) {
            val base = call.queryParam("base")
            val head = call.queryParam("head")
            // Each progress item becomes one "progress" event carrying the run.
            startPump(testRunner.progress(base, head).map { encodeEvent("progress", "run" to it) })
            awaitPump()
        }
        // Active reviews, sent again whenever drafts or tests change.
        route.webSocketRoute("/api/bugreview/active/live", outboxPolicy) {
            // Change events are used only as triggers; their content is never read, since each one
            // causes a fresh activeReviews call.
            val changes = merge(
                draftSource?.updates() ?: emptyFlow(),
                testRunner.liveUpdates(),
            )
            // A snapshot is sent first and then one after every change; distinctUntilChanged drops
            // a snapshot equal to the previous one, so a change that leaves the list the same
            // sends nothing.
            val active = flow {
                emit(activeReviews())
                changes.collect { emit(activeReviews()) }
            }
                .distinctUntilChanged()
                .map { encodeEvent("active", "reviews" to it) }
            startPump(active)
            awaitPump()
        }
        // Screen mirror of an iOS device.
        route.webSocketRoute("/api/bugreview/ios/screen", outboxPolicy) {
            val device = call.queryParam("device")
            val readFrame = readBytes
            // Without a frame reader the socket gets a single error event, after which the flow
            // completes.
            if (readFrame == null) {
                startPump(
                    flow {
                        emit(
                            encodeEvent(
                                "error",
                                "message" to "No iOS device bridge is installed.",
                                "code" to "DEVICE_UNSUPPORTED",
                            ),
                        )
                    },
                )
            } else {
                startPump(flow {
                    // Frames are read back to back with no delay, so readFrame sets the pace; a
                    // null frame ends the loop and the flow completes.
                    while (true) {
                        val frame = readFrame(device) ?: break
                        emit(encodeEvent("frame", "bytes" to frame))
                    }
                })
            }
            awaitPump()
        }
    }

    /**
     * Drafts go in first, keyed by (base, head), so a later draft with the same key replaces an
     * earlier one. Tests then update the same key. Example: draft (a, b) at 10 and a running test
     * (a, b) at 15 merge into one entry with testState running and updatedAt 15. A test with no
     * draft gets state "none", and a draft with no test keeps testState "none".
     */
    internal fun activeReviews(): List<ActiveReviewResponse> {
        val reviews = linkedMapOf<Pair<String, String>, ActiveReviewResponse>()
        draftSource?.activeDrafts().orEmpty().forEach { draft ->
            reviews[draft.base to draft.head] = ActiveReviewResponse(
                base = draft.base,
                head = draft.head,
                state = draft.state,
                partsDone = draft.partsDone,
                parts = draft.parts,
                testState = "none",
                comments = draft.comments,
                updatedAt = draft.updatedAt,
            )
        }
        // The token may be null, and it is passed on as is.
        testRunner.activeTests(currentToken()).forEach { test ->
            val key = test.base to test.head
            val existing = reviews[key]
            reviews[key] = existing?.copy(
                testState = test.state,
                updatedAt = maxOf(existing.updatedAt, test.updatedAt),
            ) ?: ActiveReviewResponse(
                base = test.base,
                head = test.head,
                state = "none",
                testState = test.state,
                updatedAt = test.updatedAt,
            )
        }
        // Newest first; the sort is stable, so entries with equal updatedAt keep insertion order,
        // with draft keys ahead of test-only keys.
        return reviews.values.sortedByDescending { it.updatedAt }
    }

    /**
     * Builds one JSON object whose "type" comes first, followed by the pairs; since map plus lets
     * later keys win, a pair named "type" would replace it. Example: encodeEvent("progress", "run"
     * to x) gives {"type":"progress","run":x}.
     */
    internal fun encodeEvent(type: String, vararg pairs: Pair<String, Any?>): SseEvent =
        SseEvent.BinaryFrame(
            Json.mapper.writeValueAsBytes(mapOf<String, Any?>("type" to type) + pairs),
        )

    /**
     * Shared by the viewer redirect and the trace file route when there is no trace store or no
     * trace to open.
     */
    private fun traceViewerError(): ApiException = ApiException(
        "TRACE_VIEWER",
        "There is no trace to open: this run recorded none, or this build carries no trace viewer.",
        404,
    )

    /**
     * A generic 404 that several routes use whether the store or the requested item is missing.
     */
    internal fun notFoundError(): ApiException = ApiException("NOT_FOUND", "Not found.", 404)

    private fun installPartialRoute(route: Route) {
        route.install(PartialContent)
        route.get {
            val store = traceStore ?: throw traceViewerError()
            // The id query parameter selects the file, and an unknown id answers 404 rather than
            // the trace viewer error.
            val file = withContext(Dispatchers.IO) { store.traceFile(call.queryParam("id")) } ?: throw notFoundError()
            call.respondFile(file.toFile())
        }
    }

    private companion object {
        /**
         * Held in the companion so one instance serves every web socket route here, and all of
         * them share the same outbox limits and overflow handling.
         */
        private val outboxPolicy = OutboxPolicy(64, 4194304L, Overflow.CLOSE)
    }
}
