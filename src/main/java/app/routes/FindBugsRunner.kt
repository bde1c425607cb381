package app.routes

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.engine.ProjectEngine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.PlaywrightChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.runner.AppRunner
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.core.type.TypeReference

/** The requirements of a folder, as the controller reads and changes them. */
typealias LineSource = RequirementsReader

/**
 * The server side of find-bugs: the same file stores under `<data>/find-bugs` that the CLI writes
 * when no app runs (hunts, runs, knowledge, issues, requirements), plus what only a running app
 * holds: the runs still going and the runner programs it started.
 */
class FindBugsRunner(private val dataDir: Path) {
    private val dir: Path = dataDir.toAbsolutePath().normalize().resolve("find-bugs")
    private val runs = FindBugsRuns(dir)
    private val hunts = HuntStore(dir)
    private val knowledge = KnowledgeStore(dir, runs)
    private val issues = IssueFiler(dir, runs)
    private val requirements = RequirementsReader(dir)
    private val runners = Runners(dir)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Runs started here, by the id the answer names, until the app stops. */
    private val going = ConcurrentHashMap<String, Deferred<RunEvidence>>()
    private val live = MutableSharedFlow<CheckEvent>(extraBufferCapacity = 64)

    suspend fun listTests(root: Path): List<TestFlow> = TestLister.list(root, runs)

    suspend fun listIssues(root: Path): List<BugIssue> = runInterruptible(Dispatchers.IO) { readIssues(root) }

    suspend fun fileIssue(root: Path, report: IssueReport): BugIssue = issues.file(root, report)

    suspend fun findIssue(root: Path, id: String): BugIssue? = listIssues(root).firstOrNull { it.id == id }

    /** Records the undo ids of the edits a fix wrote; an empty list clears them. */
    suspend fun applyFix(root: Path, id: String, undos: List<String>): BugIssue? = changeIssues(root) { list ->
        list.map { if (it.id == id) it.copy(applied = undos) else it }
    }.firstOrNull { it.id == id }

    suspend fun dismissIssue(root: Path, id: String) {
        changeIssues(root) { list -> list.filter { it.id != id } }
    }

    fun runnerFinder(): Runners = runners

    fun proposals(): List<AppRunner> = runners.proposals()

    /** Starts a runner already kept for the folder, by its name. */
    suspend fun proposeRunner(root: Path, name: String): List<AppRunner> = runners.startRunner(root, name)

    /** An agent's draft waits for the person's answer before its command runs. */
    suspend fun proposeFromDraft(root: Path, draft: RunnerDraft): List<AppRunner> = runners.propose(root, draft)

    suspend fun answerQuestion(id: String, accept: Boolean): Boolean = runners.answer(id, accept)

    fun requirements(): LineSource? = requirements

    suspend fun listHunts(root: Path): List<Hunt> = listOfNotNull(hunts.load(root))

    // One hunt is kept per folder, so the latest and the current one are the same.
    suspend fun latestHunt(root: Path): Hunt? = hunts.load(root)

    suspend fun currentHunt(root: Path): Hunt? = hunts.load(root)

    suspend fun huntById(root: Path, id: String): Hunt? = hunts.load(root)?.takeIf { it.id == id }

    suspend fun planHunt(root: Path, checks: List<Check>): Hunt = hunts.planHunt(root, checks)

    suspend fun skipCheck(root: Path, check: String, why: String): Hunt = hunts.skipCheck(root, check, why)

    suspend fun listKnowledge(root: Path): List<KnownFact> = knowledge.loadKnown(root)

    /** Keeps the facts and logs the ones that changed in the current hunt, as the CLI's `learn` does. */
    suspend fun learnFacts(root: Path, facts: List<Fact>, source: String): List<KnownFact> {
        val revisions = knowledge.loadKnown(root).associate { it.fact.key to it.fact.revision }
        val recorded = knowledge.record(root, facts.map { it.copy(source = source) })
        if (hunts.load(root) != null) {
            recorded.map { it.fact }.filter { revisions[it.key] != it.revision }.forEach { fact ->
                hunts.append(root, HuntEntry.Learned(fact.key, fact.kind, fact.fact, fact.revision, fact.run))
            }
        }
        return recorded
    }

    suspend fun forgetFact(root: Path, key: String): Boolean = knowledge.forgetKnowledge(root, key)

    /** Forgets the facts whose run is no longer kept; answers their keys. */
    suspend fun pruneKnowledge(root: Path): List<String> =
        knowledge.loadKnown(root).filter { it.state == "STALE" }.map { it.fact.key }
            .filter { knowledge.forgetKnowledge(root, it) }

    /** The plan lines a run stands for: [check] names them, or none; an unknown name is a 404. */
    suspend fun prepareRun(root: Path, check: String?): List<String> {
        val names = check.orEmpty().split(",").map(String::trim).filter(String::isNotEmpty).distinct()
        val hunt = hunts.load(root)
        val strays = names.filter { hunt?.check(it) == null }
        if (strays.isNotEmpty()) throw FindBugsException(404, "The plan has no line ${strays.joinToString(", ")}.")
        return names
    }

    /**
     * Starts the run and answers with its verdict when it comes within [wait], else with a
     * `running` event naming the id to ask `runs/result` with.
     */
    fun runTest(root: Path, ref: TestRef, device: String?, wait: Duration, checks: List<String>, by: String): Flow<CheckEvent> = flow {
        val id = UUID.randomUUID().toString()
        val run = scope.async { record(root, ref, execute(root, ref, device), checks, by) }
        going[id] = run
        emit(awaitEvent(id, run, wait))
    }

    fun stopRun(id: String): Boolean {
        val run = going[id] ?: return false
        if (run.isCompleted) return false
        run.cancel()
        live.tryEmit(CheckEvent("stopped", id))
        return true
    }

    /** The run's event after waiting up to [wait]; a run of an earlier app is read from its evidence. */
    suspend fun checkResult(id: String, wait: Duration): CheckEvent? {
        val run = going[id] ?: return runs.readRun(id)?.let { CheckEvent("result", it.id, it) }
        return awaitEvent(id, run, wait)
    }

    fun liveEvents(): Flow<CheckEvent> = live

    private suspend fun awaitEvent(id: String, run: Deferred<RunEvidence>, wait: Duration): CheckEvent {
        // A zero wait times out before looking, so an ended run is read without one.
        val done = if (run.isCompleted) runCatching { run.await() } else withTimeoutOrNull(wait) { runCatching { run.await() } }
        return when {
            done == null -> CheckEvent("running", id)
            done.isFailure && run.isCancelled -> CheckEvent("stopped", id)
            else -> CheckEvent("result", id, done.getOrThrow())
        }
    }

    /** Picks the engine the way the CLI does when it runs alone. */
    private suspend fun execute(root: Path, ref: TestRef, device: String?): RunEvidence = when {
        ref is TestRef.Saved && TestRef.isBrowserTest(ref.path) -> browser(root, MaestroFlow.File(ref.path))
        ref is TestRef.Saved && TestRef.isMaestroFlow(ref.path) -> onDevice { SavedTestEvidenceRunner(root, ref, device)(it) }
        ref is TestRef.Draft && SpecHeader.presentInYaml(ref.source) -> browser(root, MaestroFlow.Draft(ref.source))
        ref is TestRef.Draft -> onDevice { DraftEvidenceRunner(root, MaestroFlow.Draft(ref.source), device)(it) }
        else -> {
            val runner = TestRunner()
            try {
                ProjectEngine(runner, runs, dir).run(root, ref, device, Quiet)
            } finally {
                runner.stop()
            }
        }
    }

    private suspend fun browser(root: Path, flow: MaestroFlow): RunEvidence =
        PlaywrightChecks(SpecRunFlowRef(SpecRunner(PlaywrightTest(AppPaths.findPlaywrightTest()))), runs, dir).run(root, flow)

    private suspend fun onDevice(action: suspend (DeviceSession) -> RunEvidence): RunEvidence {
        val config = RunConfig()
        return try {
            action(MaestroSession(config, dir, MaestroConfig(dataDir.resolve("maestro")).resolve()))
        } finally {
            config.stop()
        }
    }

    /** Keeps the run under its plan lines and in the hunt's log, as the CLI's local run does. */
    private suspend fun record(root: Path, ref: TestRef, ran: RunEvidence, named: List<String>, by: String): RunEvidence {
        val hunt = hunts.load(root)
        val checks = named.ifEmpty {
            hunt?.linesFor(ran.flow, (ref as? TestRef.Project)?.files.orEmpty()).orEmpty().map { it.id }
        }
        val evidence = checks.firstOrNull()?.let { runs.record(ran.copy(check = it)) } ?: ran
        val level = checks.firstNotNullOfOrNull { hunt?.check(it)?.level } ?: (evidence.engine ?: Engine.MAESTRO).level
        val runId = evidence.id?.takeIf { runs.readRun(it) != null }
        val note = runInterruptible(Dispatchers.IO) { RefLocator.locate(root, ref) }
        hunts.append(
            root,
            HuntEntry.Ran(
                runId, evidence.flow, evidence.engine, level, checks.firstOrNull(), evidence.status, evidence.error,
                evidence.failures, by, evidence.startedAt, if (checks.size > 1) checks else emptyList(), note,
            ),
        )
        live.tryEmit(CheckEvent("result", evidence.id, evidence))
        return evidence
    }

    private fun issuesFile(root: Path): Path = dir.resolve("issues").resolve("${FindBugsFiles.folderKey(root)}.json")

    private fun readIssues(root: Path): List<BugIssue> =
        FindBugsFiles.read(issuesFile(root), object : TypeReference<List<BugIssue>>() {}).orEmpty()

    private val issueLock = Any()

    private suspend fun changeIssues(root: Path, change: (List<BugIssue>) -> List<BugIssue>): List<BugIssue> =
        runInterruptible(Dispatchers.IO) {
            synchronized(issueLock) { change(readIssues(root)).also { FindBugsFiles.write(issuesFile(root), it) } }
        }

    /** Runs tell the server nothing as they go: the answer is the verdict. */
    private object Quiet : RunListener {
        override fun isQuiet() = true
        override suspend fun onStep(number: String, glyph: String, label: String) {}
        override suspend fun onNote(text: String) {}
        override suspend fun onProgress(label: String?, step: Int) {}
        override suspend fun onSteps(steps: List<FlowStep>) {}
        override suspend fun onDone(message: String) {}
    }
}

/**
 * The programs a folder's app is started with (a dev server, say), kept under
 * `<dir>/runners/<folder>.json`. An agent's draft is a proposal until the person accepts it, since
 * it names a command to run; an accepted runner starts and stops by name.
 */
class Runners(private val dir: Path) {
    private data class Proposal(val id: String, val root: Path, val draft: RunnerDraft)

    private val pending = ConcurrentHashMap<String, Proposal>()
    private val started = ConcurrentHashMap<String, Process>()

    fun proposals(): List<AppRunner> = pending.values.map { AppRunner(it.id, it.draft.name, it.draft.command, "PROPOSED", it.draft.url) }

    suspend fun listRunners(root: Path): List<AppRunner> = runInterruptible(Dispatchers.IO) {
        kept(root).map { draft ->
            val state = if (started[key(root, draft.name)]?.isAlive == true) "RUNNING" else "STOPPED"
            AppRunner(draft.name, draft.name, draft.command, state, draft.url)
        } + pending.values.filter { it.root == root }.map { AppRunner(it.id, it.draft.name, it.draft.command, "PROPOSED", it.draft.url) }
    }

    suspend fun propose(root: Path, draft: RunnerDraft): List<AppRunner> {
        // The name also names the runner's console file, so it must be a plain file name.
        require(draft.name.matches(Regex("[A-Za-z0-9._-]+")) && draft.command.isNotBlank()) {
            "A runner needs a name of letters, digits, dots, dashes or underscores, and its command."
        }
        val id = UUID.randomUUID().toString().take(8)
        pending[id] = Proposal(id, root, draft)
        return listRunners(root)
    }

    /** Accepting keeps the runner and starts it; declining drops the proposal. */
    suspend fun answer(id: String, accept: Boolean): Boolean {
        val proposal = pending.remove(id) ?: return false
        if (!accept) return true
        runInterruptible(Dispatchers.IO) {
            FindBugsFiles.write(file(proposal.root), kept(proposal.root).filter { it.name != proposal.draft.name } + proposal.draft)
        }
        startRunner(proposal.root, proposal.draft.name)
        return true
    }

    suspend fun startRunner(root: Path, name: String): List<AppRunner> {
        val draft = runInterruptible(Dispatchers.IO) { kept(root) }.firstOrNull { it.name == name }
            ?: throw FindBugsException(404, "The folder has no runner named $name. Propose it with `start <folder> -` first.")
        if (started[key(root, name)]?.isAlive != true) {
            val process = runInterruptible(Dispatchers.IO) {
                ProcessBuilder("sh", "-c", draft.command).directory(root.resolve(draft.cwd).normalize().toFile())
                    .redirectErrorStream(true).redirectOutput(log(root, name).toFile()).start()
            }
            started[key(root, name)] = process
        }
        return listRunners(root)
    }

    suspend fun stopRunner(root: Path, name: String): List<AppRunner> {
        started.remove(key(root, name))?.let { process ->
            runInterruptible(Dispatchers.IO) {
                process.descendants().forEach { it.destroy() }
                process.destroy()
                process.waitFor()
            }
        }
        return listRunners(root)
    }

    /** The console of each runner still going for [root], by its process id. */
    suspend fun consoles(root: Path): Map<Long, String> = runInterruptible(Dispatchers.IO) {
        kept(root).mapNotNull { draft ->
            val process = started[key(root, draft.name)]?.takeIf { it.isAlive } ?: return@mapNotNull null
            val log = log(root, draft.name)
            process.pid() to (if (Files.isRegularFile(log)) Files.readString(log).takeLast(64 * 1024) else "")
        }.toMap()
    }

    private fun key(root: Path, name: String) = "${FindBugsFiles.folderKey(root)}/$name"

    private fun log(root: Path, name: String): Path = dir.resolve("runners").resolve("${FindBugsFiles.folderKey(root)}-$name.log")

    private fun file(root: Path): Path = dir.resolve("runners").resolve("${FindBugsFiles.folderKey(root)}.json")

    private fun kept(root: Path): List<RunnerDraft> = FindBugsFiles.read(file(root), object : TypeReference<List<RunnerDraft>>() {}).orEmpty()
}
