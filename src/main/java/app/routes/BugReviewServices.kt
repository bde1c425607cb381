/*
 * Serves the review of a Git range: it reads the range's changed files, plans which tests cover
 * them, runs the project's tests on a detached worktree of the head, and keeps requirement
 * sessions and viewed drafts per range. ReviewClient keeps one Run per range key in a concurrent
 * map. `run` launches a background job whose Listener and `line` calls add log lines and push a
 * snapshot to a shared flow. `stop`, `testStatus`, `progress` and ReviewService's `marks` read
 * that same map and flow. ArtifactStore keeps every file it lists or serves inside its own
 * folders, and RequirementsService loads, changes and rewrites a JSON file per range on each call.
 */
package app.routes

import com.altatix.workspace.SourceFiles
import com.altatix.cli.review.ReviewEvidence
import com.altatix.client.Json
import com.altatix.client.request.RequirementReformatRequest
import com.altatix.client.request.RequirementSourceRequest
import com.altatix.client.request.ReviewTestRequest
import com.altatix.client.response.CanvasFileResponse
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.QaCaseResponse
import com.altatix.client.response.QaPlanResponse
import com.altatix.client.response.ReformatResponse
import com.altatix.client.response.RequirementSourceResponse
import com.altatix.client.response.RequirementsResponse
import com.altatix.client.response.ReviewCanvasResponse
import com.altatix.client.response.ReviewRunResponse
import com.altatix.client.response.RunDiagnosticResponse
import com.altatix.client.response.RunLiveResponse
import com.altatix.findbugs.ReviewChanges
import com.altatix.findbugs.engine.ProjectEngine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.step.FlowStep
import com.altatix.workspace.watch.RefMoved
import dev.langchain4j.model.chat.ChatModel
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.type.TypeReference

/** Runs git in [folder]; its output, or null when it fails. */
private fun git(folder: Path, vararg args: String): String? = SourceFiles.git(folder, *args)

/**
 * Every Git-backed route starts here, so with no open folder the request fails with a 409 before
 * any git command runs.
 */
private fun openFolder(root: () -> Path?): Path =
    root() ?: throw ApiException("NO_FOLDER", "Open a folder first: the review reads its Git history.", 409)

/** The range's changes; a revision that names no commit is the caller's mistake. */
private suspend fun changesOf(root: () -> Path?, base: String, head: String): ReviewChanges.Changes =
    try {
        // Blank revisions become null, so ReviewChanges chooses its own default for that end of
        // the range.
        ReviewChanges.collect(openFolder(root), base.ifBlank { null }, head.ifBlank { null })
    } catch (e: IllegalArgumentException) {
        // Only an IllegalArgumentException becomes a 400 carrying its message; any other exception
        // passes through unchanged.
        throw ApiException("BAD_RANGE", e.message, 400)
    }

/** A test file by the names pytest, Jest, Go and JUnit look for. */
private fun isTestFile(path: String): Boolean {
    // Only the last path segment is judged, so a folder such as tests/ does not make every file in
    // it a test.
    val name = path.substringAfterLast('/')
    // Examples: "test_x.py" matches by its prefix; "foo_test.go" has the stem "foo_test";
    // "app.spec.ts" has the stem "app.spec"; a name with no dot keeps its whole name as the stem,
    // so "FooTest" matches too.
    return name.startsWith("test_") || name.substringBeforeLast('.').let { it.endsWith("_test") || it.endsWith("Test") || it.endsWith(".test") || it.endsWith(".spec") }
}

/**
 * The run artifacts of a review (logs, reports, traces) under `<dir>/<range key>/`, and the trace
 * viewer's files under [viewer] when one is installed there.
 */
class ArtifactStore(private val dir: Path, private val viewer: Path) {
    data class Availability(val available: Boolean)

    /**
     * Lists only the regular files directly inside the key's folder; a blank or escaping key, or
     * one with no folder, gives an empty list.
     */
    fun list(key: String): List<Path> =
        inside(dir, key, directory = true)?.listDirectoryEntries()?.filter { it.isRegularFile() }.orEmpty()

    fun save(key: String, name: String, source: Path) {
        // Creates the key's folder on first use; a later save under the same name replaces the
        // earlier file.
        val folder = Files.createDirectories(dir.resolve(key))
        Files.copy(source, folder.resolve(name), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }

    /** A trace opens only when the file is here and a viewer is installed to show it. */
    fun availability(trace: String): Availability = Availability(traceFile(trace) != null && load(emptyList()) != null)

    /** A viewer file; no segments means its page. */
    fun load(path: List<String>): Path? = inside(viewer, path.joinToString("/").ifEmpty { "index.html" })

    /**
     * Uses the same confinement as `list`, so an id containing .. or an absolute path gives null
     * rather than a file outside `dir`.
     */
    fun traceFile(id: String): Path? = inside(dir, id)

    /** [relative] under [folder], or null when it leaves the folder (`..`, an absolute path) or is not there. */
    private fun inside(folder: Path, relative: String, directory: Boolean = false): Path? {
        // Blank is refused first, since resolving an empty path would name the folder itself.
        if (relative.isBlank()) return null
        val base = folder.toAbsolutePath().normalize()
        // normalize collapses .. before the prefix check: with base /data, "../etc/x" becomes
        // /etc/x, which fails startsWith and returns null; an absolute `relative` replaces the
        // base during resolve and fails the same way.
        val path = base.resolve(relative).normalize()
        // Equality with the base is refused too, so "." or "a/.." never names the whole folder.
        if (!path.startsWith(base) || path == base) return null
        // The `directory` flag picks which kind of entry must exist; a path of the other kind
        // gives null.
        return path.takeIf { if (directory) Files.isDirectory(it) else it.isRegularFile() }
    }

    /**
     * The trace id is encoded once inside the file link, then the whole link is encoded again as
     * the trace parameter: trace "a b" gives "file?id=a+b", sent as "file%3Fid%3Da%2Bb", so
     * decoding the outer layer still leaves the id encoded for the file route.
     */
    companion object {
        /** The viewer's page, told to load the trace from the file route. */
        fun viewerLink(viewer: String, file: String, trace: String): String =
            "$viewer/index.html?trace=" + URLEncoder.encode("$file?id=" + URLEncoder.encode(trace, Charsets.UTF_8), Charsets.UTF_8)
    }
}

/** The evidence routes' name for the artifact store. */
typealias WorkspaceStore = ArtifactStore

/**
 * The test run of each review range: the QA plan from the range's changes, then the project's own
 * tests (find-bugs' [ProjectEngine] over the same run store the CLI uses) on a checkout of the head.
 */
class ReviewClient(
    private val root: () -> Path?,
    private val dir: Path,
    private val runs: FindBugsRuns,
    private val artifacts: ArtifactStore,
) {
    data class ActiveTest(val base: String, val head: String, val state: String, val updatedAt: Long)

    data class TestResponse(val log: List<DraftLogLine>, val state: String)

    private class Run(val base: String, val head: String) {
        /**
         * Moves from "running" to the engine's lowercased status, to "ended" when there is no
         * status, to "stopped" on cancellation or to "blocked" on any other exception.
         */
        @Volatile var state = "running"
        @Volatile var runId: String? = null
        @Volatile var status: String? = null
        @Volatile var failures: List<String> = emptyList()
        @Volatile var updatedAt = System.currentTimeMillis()
        val log = CopyOnWriteArrayList<DraftLogLine>()
        /**
         * Each run has its own runner; `stop` calls it before cancelling the job.
         */
        val runner = TestRunner()
        /**
         * Set right after launch in `run`; `stop` cancels and joins it.
         */
        var job: Job? = null
    }

    /**
     * Keyed by ReviewEvidence.toFileKey(base, head); entries are replaced by a new run but never
     * removed, so a finished run's log and state stay readable.
     */
    private val ranges = ConcurrentHashMap<String, Run>()
    /**
     * One flow for every range. tryEmit with DROP_OLDEST never suspends, so a slow subscriber
     * loses the oldest of more than 256 buffered snapshots instead of holding up a run.
     */
    private val changes = MutableSharedFlow<ReviewRunResponse>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * SupervisorJob keeps one failed run from cancelling the scope and with it the other ranges'
     * runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** What to check for each changed file, with the tests that cover it: changed tests, and tests named after a changed file. */
    suspend fun qaPlan(base: String, head: String): QaPlanResponse {
        val changed = changesOf(root, base, head)
        // Lists the files tracked at the head, or at HEAD when the range has none; when git fails
        // the list is empty and only changed tests can match.
        val tracked = runInterruptible(Dispatchers.IO) { git(Path.of(changed.root), "ls-tree", "-r", "--name-only", changed.head ?: "HEAD") }
            .orEmpty().lines().filter { isTestFile(it) }
        // Deleted files are left out, as there is nothing left to run or check.
        val changedTests = changed.files.filter { it.status != "deleted" && isTestFile(it.path) }.map { it.path }
        val cases = changed.files.filter { it.status != "deleted" && !isTestFile(it.path) }.map { file ->
            val stem = Path.of(file.path).nameWithoutExtension
            // Changed tests come before tracked ones, so a test the change touched wins. For
            // "src/parser.py" the stem "parser" matches "test_parser", "parser_test" or
            // "parserTest"; "parser.test.ts" keeps the stem "parser.test" and does not match.
            val test = (changedTests + tracked).firstOrNull { t ->
                Path.of(t).nameWithoutExtension.let { it == "test_$stem" || it == "${stem}_test" || it == "${stem}Test" }
            }
            // Line spans (3,3) and (10,14) read as "3, 10-14".
            val where = file.lines.joinToString(", ") { if (it.from == it.to) "${it.from}" else "${it.from}-${it.to}" }
            QaCaseResponse(file.path, file.lines.map { listOf(it.from, it.to) }, "Check that ${file.path} (${file.status}, lines $where) does what the change means to.", test)
        }
        // The tests to run are the changed tests plus every matched test, with duplicates removed
        // and first order kept.
        return QaPlanResponse(base, head, cases, (changedTests + cases.mapNotNull { it.test }).distinct())
    }

    suspend fun run(request: ReviewTestRequest): ReviewRunResponse {
        val key = ReviewEvidence.toFileKey(request.base, request.head)
        // The plan is read first, so a range that names no commit leaves no run behind.
        val files = request.files.ifEmpty { qaPlan(request.base, request.head).tests }
        // A worktree folder per range key, so two ranges never check out into the same folder.
        val tree = dir.resolve("review-trees").resolve(key)
        val folder = openFolder(root)
        val started = Run(request.base, request.head)
        // compute runs atomically for the key: throwing inside it leaves a running entry in place,
        // while a finished, stopped or blocked run is replaced by the new one.
        ranges.compute(key) { _, old ->
            if (old?.state == "running") throw ApiException("TEST_RUNNING", "A test of this range is running: stop it first.", 409)
            started
        }
        // Launched only after the entry is in the map, so `stop` and `progress` find the run as
        // soon as `run` returns.
        started.job = scope.launch {
            try {
                // The tests run on the head's files, in a worktree, so the open folder stays as it is.
                runInterruptible {
                    // Clears any worktree left at this path by an earlier run; when there is none,
                    // git fails, gives null and the step goes on.
                    git(folder, "worktree", "remove", "--force", tree.toString())
                    // --detach checks out the head commit without a branch; null from git means
                    // the checkout failed, which ends the run as "blocked".
                    git(folder, "worktree", "add", "--detach", "--force", tree.toString(), request.head)
                        ?: throw IllegalStateException("${request.head} cannot be checked out.")
                }
                // The Listener turns each engine callback into a log line and a pushed snapshot.
                val evidence = ProjectEngine(started.runner, runs, dir).run(tree, TestRef.Project(files), null, Listener(started))
                started.runId = evidence.id
                started.failures = evidence.failures
                started.status = evidence.status.name.lowercase()
                evidence.failures.forEach { line(started, "failure", it) }
                // The log and JUnit report are copied under the range key, so the evidence routes
                // can list them after the worktree is reused.
                runInterruptible {
                    evidence.log?.let { artifacts.save(key, "log.txt", Path.of(it)) }
                    evidence.report?.let { artifacts.save(key, "junit.xml", Path.of(it)) }
                }
                // When the engine gives no status, the state falls back to "ended" and the done
                // line reads "The tests ended.".
                started.state = started.status ?: "ended"
                line(started, "done", evidence.error ?: "The tests ${started.state}.")
            } catch (e: CancellationException) {
                // No log line is added here, so the snapshot is emitted directly to tell
                // subscribers of the stop.
                started.state = "stopped"
                changes.tryEmit(snapshot(started))
            } catch (e: Exception) {
                // Any other failure, including a head that cannot be checked out, ends the run as
                // "blocked" with its message as a failure line.
                started.state = "blocked"
                line(started, "failure", e.message ?: e.toString())
            }
        }
        // Returned while the job is only starting, so the caller sees state "running" and an empty
        // log.
        return snapshot(started)
    }

    suspend fun stop(base: String, head: String): ReviewRunResponse {
        val run = ranges[ReviewEvidence.toFileKey(base, head)]
            ?: throw ApiException("TEST_NOT_FOUND", "No test of this range has run.", 404)
        // Only a running test is stopped; otherwise the current snapshot comes back unchanged.
        if (run.state == "running") {
            // The runner is stopped before the job is cancelled, and join waits for the job's
            // catch to set "stopped" before the snapshot is taken.
            run.runner.stop()
            run.job?.cancel()
            run.job?.join()
        }
        return snapshot(run)
    }

    /**
     * A range that never ran answers with state "none" instead of an error.
     */
    fun testStatus(base: String, head: String): ReviewRunResponse =
        ranges[ReviewEvidence.toFileKey(base, head)]?.let(::snapshot) ?: ReviewRunResponse(base, head, "none")

    /** The range's state now, then each change of it. */
    fun progress(base: String, head: String): Flow<ReviewRunResponse> =
        changes.onSubscription { emit(testStatus(base, head)) }.filter { it.base == base && it.head == head }

    /**
     * Every range's snapshots, without the filter `progress` applies.
     */
    fun liveUpdates(): Flow<ReviewRunResponse> = changes

    /** Every range's test; one local user, so the token selects nothing. */
    fun activeTests(token: String?): List<ActiveTest> = ranges.values.map { ActiveTest(it.base, it.head, it.state, it.updatedAt) }

    /**
     * The log is copied, so the caller's list does not change as the run adds lines.
     */
    fun fetchTestResponse(base: String, head: String): TestResponse =
        ranges[ReviewEvidence.toFileKey(base, head)]?.let { TestResponse(it.log.toList(), it.state) } ?: TestResponse(emptyList(), "none")

    /** The failures the run's log tells of. */
    suspend fun diagnostics(key: String, log: List<DraftLogLine>): List<RunDiagnosticResponse> =
        log.filter { it.kind == "failure" }.map { RunDiagnosticResponse("test", "error", it.at, it.text) }

    /**
     * A short summary: the log's size and its last line's text, or null when the log is empty.
     */
    fun live(base: String, head: String, log: List<DraftLogLine>, state: String): RunLiveResponse =
        RunLiveResponse(ReviewEvidence.toFileKey(base, head), head, state, log.size, log.lastOrNull()?.text)

    private fun snapshot(run: Run) =
        ReviewRunResponse(run.base, run.head, run.state, run.runId, run.status, run.failures, run.log.toList(), run.updatedAt)

    /**
     * Each line stamps its time, refreshes updatedAt and pushes a full snapshot, so subscribers
     * always receive the whole log rather than one new line.
     */
    private fun line(run: Run, kind: String, text: String, file: String? = null) {
        run.log += DraftLogLine(System.currentTimeMillis(), kind, file, text)
        run.updatedAt = System.currentTimeMillis()
        changes.tryEmit(snapshot(run))
    }

    private inner class Listener(private val run: Run) : RunListener {
        override suspend fun onStep(number: String, glyph: String, label: String) = line(run, "step", "$number $glyph $label")
        override suspend fun onNote(text: String) = line(run, "note", text)
        /**
         * With no label, step 4 is logged as "step 4".
         */
        override suspend fun onProgress(label: String?, step: Int) = line(run, "note", label ?: "step $step")
        /**
         * Step lists are not logged; only single steps, notes and the done message are.
         */
        override suspend fun onSteps(steps: List<FlowStep>) = Unit
        override suspend fun onDone(message: String) = line(run, "note", message)
        override fun isQuiet(): Boolean = false
    }
}

/** The review's map of a range, and the marks its test run left. */
class ReviewService(private val root: () -> Path?, private val client: ReviewClient) {
    suspend fun canvas(base: String, head: String): ReviewCanvasResponse = build(base, head, quick = false)

    /** Only the files, without reading the commits. */
    suspend fun quickCanvas(base: String, head: String): ReviewCanvasResponse = build(base, head, quick = true)

    /** The run's log lines after [from] (a time in milliseconds), all of them without it. */
    fun marks(base: String, head: String, from: String?): List<DraftLogLine> {
        // No `from` gives Long.MIN_VALUE, so every line passes; "abc" is a 400. With from=1700 a
        // line at 1700 is left out and one at 1701 kept, since the test is strictly greater.
        val after = from?.let { it.toLongOrNull() ?: throw ApiException("BAD_FROM", "from is a time in milliseconds.", 400) } ?: Long.MIN_VALUE
        return client.fetchTestResponse(base, head).log.filter { it.at > after }
    }

    /** The commit [revision] names now, or null. */
    suspend fun commitOf(revision: String): String? =
        runInterruptible(Dispatchers.IO) { root()?.let { git(it, "rev-parse", "--verify", "-q", "$revision^{commit}")?.trim() } }

    /** The local refs' moves, read from Git every second. */
    fun refMoves(): Flow<RefMoved> = flow {
        // Null on the first pass, so the first read only sets the baseline and emits nothing.
        var known: Map<String, String>? = null
        while (true) {
            val now = runInterruptible(Dispatchers.IO) {
                // Each line is "<short ref name> <object id>"; with no folder or a failed git the
                // map is empty.
                root()?.let { git(it, "for-each-ref", "--format=%(refname:short) %(objectname)") }.orEmpty()
                    .lines().filter { it.isNotBlank() }.associate { it.substringBefore(' ') to it.substringAfter(' ') }
            }
            // Emits for refs that moved and for new refs, whose old value is null; a deleted ref
            // emits nothing, since only refs present now are compared.
            known?.let { before -> now.filter { (ref, to) -> before[ref] != to }.forEach { (ref, to) -> emit(RefMoved(ref, before[ref], to)) } }
            known = now
            // One second between reads of Git.
            delay(1000)
        }
    }

    private suspend fun build(base: String, head: String, quick: Boolean): ReviewCanvasResponse {
        val changes = changesOf(root, base, head)
        // Each file's changed spans become [from, to] pairs and it is marked as a test by the same
        // name rules as the QA plan.
        val files = changes.files.map { f -> CanvasFileResponse(f.path, f.status, f.lines.map { listOf(it.from, it.to) }, isTestFile(f.path)) }
        // The quick canvas skips git log entirely and sends commits as null.
        val commits = if (quick) null else runInterruptible(Dispatchers.IO) {
            // base..head lists the commits reachable from the head but not from the base, one
            // "short hash and subject" per line.
            git(Path.of(changes.root), "log", "--format=%h %s", "${changes.base}..${changes.head ?: "HEAD"}").orEmpty().lines().filter { it.isNotBlank() }
        }
        return ReviewCanvasResponse(base, head, files, commits)
    }
}

/**
 * The requirements a range is reviewed against: a session per range (closed, open, confirmed,
 * skipped) kept under `<dir>/review-requirements`, started from the folder's find-bugs requirements.
 */
class RequirementsService(private val dir: Path, private val reader: RequirementsReader, private val root: () -> Path?) {
    /**
     * The shape saved per range; its defaults are the closed, empty session `load` falls back to
     * when no file exists.
     */
    data class Session(
        val base: String = "",
        val head: String = "",
        val state: String = "closed",
        val sources: List<RequirementSourceResponse> = emptyList(),
        val requirements: List<String> = emptyList(),
        val updatedAt: Long = 0,
    )

    /**
     * Resolved on each use, so a changed `dir` would be followed at once.
     */
    private val folder get() = dir.resolve("review-requirements")

    suspend fun requirements(base: String, head: String): RequirementsResponse = load(base, head).view()

    suspend fun openRequirements(base: String, head: String): RequirementsResponse = update(base, head) { s ->
        val found = if (s.requirements.isEmpty()) root()?.let { reader.listRequirements(it) }.orEmpty().map { it.title } else s.requirements
        s.copy(state = "open", requirements = found)
    }

    suspend fun addSource(request: RequirementSourceRequest): RequirementsResponse = update(request.base, request.head) { s ->
        if (request.text.isBlank()) throw ApiException("EMPTY_SOURCE", "The source has no text.", 400)
        // The id is the first 8 characters of a random UUID; a blank name becomes "Pasted text".
        s.copy(sources = s.sources + RequirementSourceResponse(UUID.randomUUID().toString().take(8), request.name.ifBlank { "Pasted text" }, request.text))
    }

    /** Every range's session, newest first. */
    suspend fun sessions(base: String, head: String): List<RequirementsResponse> = runInterruptible(Dispatchers.IO) {
        // Lists every saved session whatever range is passed; with no folder yet the list is
        // empty, and files that `read` returns null for are dropped.
        if (!Files.isDirectory(folder)) emptyList()
        else folder.listDirectoryEntries("*.json").mapNotNull { FindBugsFiles.read(it, object : TypeReference<Session>() {}) }
            .sortedByDescending { it.updatedAt }.map { it.view() }
    }

    suspend fun removeSource(base: String, head: String, id: String): RequirementsResponse = update(base, head) { s ->
        if (s.sources.none { it.id == id }) throw ApiException("SOURCE_NOT_FOUND", "No source has the id $id.", 404)
        s.copy(sources = s.sources.filter { it.id != id })
    }

    suspend fun save(base: String, head: String, requirements: List<String>): RequirementsResponse =
        update(base, head) { it.copy(requirements = requirements.map(String::trim).filter(String::isNotEmpty)) }

    /** Confirms the open list; the tests then check the range against it. */
    suspend fun confirm(base: String, head: String): RequirementsResponse = update(base, head) { s ->
        if (s.state != "open") throw ApiException("REQUIREMENTS_NOT_OPEN", "Open the requirements before confirming them.", 409)
        // Both checks run before the state changes, so only an open session with at least one
        // requirement can be confirmed.
        if (s.requirements.isEmpty()) throw ApiException("REQUIREMENTS_EMPTY", "There is no requirement to confirm.", 409)
        s.copy(state = "confirmed")
    }

    /**
     * Skipping is allowed from any state.
     */
    suspend fun skip(base: String, head: String): RequirementsResponse = update(base, head) { it.copy(state = "skipped") }

    suspend fun reopen(base: String, head: String): RequirementsResponse = update(base, head) { s ->
        if (s.state == "open") throw ApiException("REQUIREMENTS_OPEN", "The requirements are already open.", 409)
        s.copy(state = "open")
    }

    private fun Session.view() = RequirementsResponse(base, head, state, sources, requirements)

    /**
     * One file per range key, the same key the test runs use.
     */
    private fun file(base: String, head: String) = folder.resolve(ReviewEvidence.toFileKey(base, head) + ".json")

    private suspend fun load(base: String, head: String): Session = runInterruptible(Dispatchers.IO) {
        // A missing file gives a fresh closed session for the range.
        FindBugsFiles.read(file(base, head), object : TypeReference<Session>() {}) ?: Session(base, head)
    }

    private suspend fun update(base: String, head: String, change: suspend (Session) -> Session): RequirementsResponse {
        // base and head are overwritten with the call's values, so the stored session always
        // matches its file name; updatedAt orders `sessions` newest first.
        val next = change(load(base, head)).copy(base = base, head = head, updatedAt = System.currentTimeMillis())
        // Written only after `change` returns, so an ApiException thrown by a check leaves the
        // file as it was.
        runInterruptible(Dispatchers.IO) { FindBugsFiles.write(file(base, head), next) }
        return next.view()
    }
}

/** Turns loose requirement text into one requirement a line, through the AI model. */
class Reformatter(private val model: ChatModel) {
    suspend fun reformat(request: RequirementReformatRequest): ReformatResponse {
        // Blank text is refused before any call to the model.
        if (request.text.isBlank()) throw ApiException("EMPTY_TEXT", "There is no text to reformat.", 400)
        val answer = runInterruptible(Dispatchers.IO) {
            model.chat("Rewrite these requirements as short, testable statements, one a line, without numbering:\n\n${request.text}")
        }
        // Leading bullets are stripped: "- Users can sign in" and "• Users can sign in" both
        // become "Users can sign in"; empty lines are dropped.
        val lines = answer.lines().map { it.trim().trimStart('-', '*', '•').trim() }.filter { it.isNotEmpty() }
        return ReformatResponse(lines, "Reformatted by the model; check each line before saving.")
    }
}

/** The ranges each user opened for review, as drafts the active list shows. */
class DraftStore {
    data class Draft(val base: String, val head: String, val state: String, val partsDone: Int, val parts: Int, val comments: Int, val updatedAt: Long)

    private val drafts = ConcurrentHashMap<String, Draft>()
    /**
     * Carries only a signal; listeners read `activeDrafts` again for the data.
     */
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun markViewed(token: String, base: String, head: String) {
        /**
         * Keyed by token, base and head, so viewing a range again replaces that user's entry,
         * resets its counts to zero and refreshes its time.
         */
        drafts["$token|$base|$head"] = Draft(base, head, "viewed", 0, 0, 0, System.currentTimeMillis())
        changes.tryEmit(Unit)
    }

    fun updates(): Flow<Unit> = changes

    /**
     * Sorted oldest first, by the time each range was last viewed.
     */
    fun activeDrafts(): List<Draft> = drafts.values.sortedBy { it.updatedAt }
}

/** The live routes' name for the draft store. */
typealias DraftService = DraftStore
