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
    private val traceStore: ArtifactStore?,
    private val workspaceStore: WorkspaceStore?,
    private val rowsKept: RowsKept?,
    private val canvasStore: SequenceCollector?,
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
     * Built once with the constructor's collaborators and shared by every request.
     */
    private val evidenceService = RunEvidenceAssembler(
        testRunner = testRunner,
        workspaceStore = workspaceStore,
        rowsKept = rowsKept,
        canvasStore = canvasStore,
        evidence = evidence,
        runDiagnostics = runDiagnostics,
        runLive = runLive,
    )

    public fun installRoutes(route: Route) {
        route.get("/api/bugreview/canvas") {
            val base = call.query("base")
            val head = call.query("head")
            // Only the exact value "true" selects the quick canvas. Anything else, or no value,
            // builds the full canvas.
            val canvas = if (call.request.queryParameters["quick"] == "true") reviewService.quickCanvas(base, head) else reviewService.canvas(base, head)
            // Marks the range as viewed for the current token, if there is one.
            currentToken()?.let { token -> draftStore.markViewed(token, base, head) }
            // The range is marked viewed before the canvas is sent, so the mark stays even if
            // sending fails.
            call.send(canvas)
        }
        route.post("/api/bugreview/test") {
            val request = call.receive(ReviewTestRequest::class.java)
            call.send(testRunner.run(request))
        }
        route.post("/api/bugreview/test/stop") {
            val base = call.query("base")
            val head = call.query("head")
            call.send(testRunner.stop(base, head))
        }
        route.get("/api/bugreview/test") {
            val base = call.query("base")
            val head = call.query("head")
            call.send(testRunner.testStatus(base, head))
        }
        route.get("/api/bugreview/qa/plan") {
            val base = call.query("base")
            val head = call.query("head")
            call.send(testRunner.qaPlan(base, head))
        }
        route.get("/api/bugreview/requirements") {
            val base = call.query("base")
            val head = call.query("head")
            call.send(requirementsService.requirements(base, head))
        }
        route.post("/api/bugreview/requirements/open") {
            val base = call.query("base")
            val head = call.query("head")
            call.send(requirementsService.openRequirements(base, head))
        }
        route.post("/api/bugreview/requirements/source") {
            val request = call.receive(RequirementSourceRequest::class.java, 300000)
            call.send(requirementsService.addSource(request))
        }
        route.get("/api/bugreview/requirements/sessions") {
            val base = call.query("base")
            val head = call.query("head")
            call.send(requirementsService.sessions(base, head))
        }
        route.post("/api/bugreview/requirements/source/remove") {
            val base = call.query("base")
            val head = call.query("head")
            val id = call.query("id")
            call.send(requirementsService.removeSource(base, head, id))
        }
        route.post("/api/bugreview/requirements/save") {
            val request = call.receive(RequirementsSaveRequest::class.java, 300000)
            call.send(requirementsService.save(request.base, request.head, request.requirements))
        }
        route.post("/api/bugreview/requirements/confirm") {
            val base = call.query("base")
            val head = call.query("head")
            call.send(requirementsService.confirm(base, head))
        }
        route.post("/api/bugreview/requirements/skip") {
            val base = call.query("base")
            val head = call.query("head")
            call.send(requirementsService.skip(base, head))
        }
        route.post("/api/bugreview/requirements/reopen") {
            val base = call.query("base")
            val head = call.query("head")
            call.send(requirementsService.reopen(base, head))
        }
        route.post("/api/bugreview/requirements/reformat") {
            // Checked before the body is read, so a disabled reformatter rejects the request
            // without receiving it.
            val r = reformatter
                ?: throw ApiException("REFORMAT_UNAVAILABLE", "Requirement formatting is not enabled here.", 503)
            val request = call.receive(RequirementReformatRequest::class.java, 300000)
            call.send(r.reformat(request))
        }
        route.get("/api/bugreview/active") {
            call.send(activeReviews())
        }
        // Redirects to the trace viewer when the trace can be opened.
        route.get("/api/bugreview/trace/viewer") {
            val trace = call.query("trace")
            val store = traceStore
            // A missing store and an unavailable trace both give the same 404. The availability
            // check runs on the IO dispatcher.
            if (store == null || !withContext(Dispatchers.IO) { store.availability(trace).available }) throw traceViewerError()
            // permanent = false makes this a temporary redirect, so clients don't cache it for
            // later traces.
            call.respondRedirect(ArtifactStore.viewerLink("/api/bugreview/trace/viewer", "/api/bugreview/trace/file", trace), permanent = false)
        }
        route.get("/api/bugreview/trace/viewer/{path...}") {
            // The tailcard collects every remaining segment. With none, the list is empty rather
            // than null.
            val path = call.parameters.getAll("path").orEmpty()
            val store = traceStore ?: throw notFoundError()
            val file = withContext(Dispatchers.IO) { store.load(path) } ?: throw notFoundError()
            call.respondFile(file.toFile())
        }
        // Trace files are served with byte-range support.
        route("/api/bugreview/trace/file") {
            installPartialRoute(this)
        }
        route.get("/api/bugreview/run/evidence") {
            val base = call.query("base")
            val head = call.query("head")
            call.send(evidenceService.collectEvidence(base, head))
        }
        route.get("/api/bugreview/evidence/push") {
            // Without evidence support, this route answers 404.
            val evidence = evidence ?: throw notFoundError()
            val base = call.query("base")
            val head = call.query("head")
            call.send(withContext(Dispatchers.IO) { evidence.status(base, head) })
        }
        // Status of the range's head.
        route.get("/api/bugreview/head") {
            // A missing headStatuses and an unresolved status both give HEAD_UNKNOWN.
            val at = headStatuses?.resolveStatus(call.query("base"), call.query("head"))
                ?: throw ApiException("HEAD_UNKNOWN", "The range's head cannot be read.", 404)
            call.send(at)
        }
        // Records the range as reviewed, at the moved head when the reviewed head has moved.
        route.post("/api/bugreview/review-again") {
            val base = call.query("base")
            val head = call.query("head")
            val at = headStatuses?.resolveStatus(base, head)
            // newHead is set only when the head moved and the caller asked about the head that was
            // last reviewed. A request for any other head records that head as given.
            val newHead = at?.takeIf { it.moved && head == it.reviewed }?.current
            // The moved head has to be readable here before it is recorded.
            if (newHead != null && headStatuses?.resolveStatus(base, newHead) == null) {
                throw ApiException("REVIEW_AGAIN_FETCH", "The pull request's new head ${newHead.take(8)} is not here yet. Fetch the pull request, then review again.", 409)
            }
            // With no headStatuses nothing is recorded, but the reply still names the requested
            // head.
            headStatuses?.recordReviewed(base, newHead ?: head)
            // The reply carries the recorded head, plus "from" when it moved. For example,
            // reviewing abc after it moved to def replies {"head":"def","from":"abc"}, and an
            // unmoved abc replies {"head":"abc"}.
            call.send(mapOf("head" to (newHead ?: head)) + listOfNotNull(newHead?.let { "from" to head }))
        }
        route.get("/api/bugreview/run/marks") {
            val base = call.query("base")
            val head = call.query("head")
            // A blank "from" counts as absent.
            val from = call.query("from").ifBlank { null }
            call.send(reviewService.marks(base, head, from))
        }
        // Pushes head moves: the local ref moved, or the pull request's head moved.
        webSocketRoute(route, "/api/bugreview/head/watch", outboxPolicy) { session ->
            val head = session.call.query("head")
            // Local ref moves match on head alone. Pull request moves must match both base and
            // head.
            val headMoved = (refMoved ?: emptyFlow()).filter { it.ref == head }.map { encodeEvent("refMoved", "event" to it) }
            val base = session.call.query("base")
            val prMoved = (pullHeadMoved ?: emptyFlow())
                .filter { it.base == base && it.head == head }
                .map { encodeEvent("pullHeadMoved", "event" to it) }
            // A missing source becomes an empty flow, so it adds no events and raises no error.
            session.collectInto(merge(headMoved, prMoved))
            session.awaitCollected()
        }
        // Live test progress for the range.
        webSocketRoute(route, "/api/bugreview/test/live", outboxPolicy) { session ->
            val base = session.call.query("base")
            val head = session.call.query("head")
            session.collectInto(testRunner.progress(base, head).map { encodeEvent("progress", "run" to it) })
            session.awaitCollected()
        }
        // Active reviews, sent again whenever drafts or tests change.
        webSocketRoute(route, "/api/bugreview/active/live", outboxPolicy) { session ->
            val changes = merge(
                draftSource?.updates() ?: emptyFlow(),
                testRunner.liveUpdates(),
            )
            // The current list is sent as soon as the socket opens, then rebuilt on every draft or
            // test change. distinctUntilChanged drops rebuilds equal to the last one, so clients
            // get no repeated frames.
            val active = flow {
                emit(activeReviews())
                changes.collect { emit(activeReviews()) }
            }
                .distinctUntilChanged()
                .map { encodeEvent("active", "reviews" to it) }
            session.collectInto(active)
            session.awaitCollected()
        }
        // Screen mirror of an iOS device.
        webSocketRoute(route, "/api/bugreview/ios/screen", outboxPolicy) { session ->
            val device = session.call.query("device")
            val readFrame = readBytes
            // Without a reader, the socket gets a single error event and its stream then
            // completes.
            if (readFrame == null) {
                session.collectInto(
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
                session.collectInto(flow {
                    while (true) {
                        // A null frame ends the loop, and that completes the stream for this
                        // device.
                        val frame = readFrame(device) ?: break
                        emit(encodeEvent("frame", "bytes" to frame))
                    }
                })
            }
            session.awaitCollected()
        }
    }

    private fun activeReviews(): List<ActiveReviewResponse> {
        // Entries are keyed by (base, head), so a draft and a test on the same range end up as one
        // entry. Drafts go in first and keep their insertion order.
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
        // A test with no draft still gets an entry, with state "none".
        testRunner.activeTests(currentToken()).forEach { test ->
            val key = test.base to test.head
            val existing = reviews[key]
            // A test on a range that already has a draft keeps the draft's fields. It sets
            // testState and takes the later updatedAt of the two.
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
        // Newest first. The sort is stable, so equal updatedAt values keep insertion order, with
        // drafts ahead of test-only entries.
        return reviews.values.sortedByDescending { it.updatedAt }
    }

    /**
     * "type" goes into the map first. A pair with the same key would replace it, because the pairs
     * are added after it.
     */
    private fun encodeEvent(type: String, vararg pairs: Pair<String, Any?>): SseEvent =
        SseEvent.BinaryFrame(
            Json.mapper.writeValueAsBytes(mapOf<String, Any?>("type" to type) + pairs),
        )

    private fun traceViewerError(): ApiException = ApiException(
        "TRACE_VIEWER",
        "There is no trace to open: this run recorded none, or this build carries no trace viewer.",
        404,
    )

    private fun notFoundError(): ApiException = ApiException("NOT_FOUND", "Not found.", 404)

    private fun installPartialRoute(route: Route) {
        // PartialContent is installed only on this subroute, so byte ranges are honoured for trace
        // files and nowhere else.
        route.install(PartialContent)
        route.get {
            // With no trace store, this gives the same error as the viewer route.
            val store = traceStore ?: throw traceViewerError()
            val file = withContext(Dispatchers.IO) { store.traceFile(call.query("trace")) } ?: throw notFoundError()
            call.respondFile(file.toFile())
        }
    }

    private companion object {
        /**
         * One policy, shared by all four web socket routes.
         */
        private val outboxPolicy = OutboxPolicy(64, 4194304L, Overflow.CLOSE)
    }
}
