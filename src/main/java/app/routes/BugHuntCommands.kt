/*
 * Dispatches the find-bugs command line: runCli prints usage or hands the first argument to
 * runCommand, which checks argument counts, turns folders into real paths and reads JSON or YAML
 * from files or size-limited stdin. Most verbs ask the running app client first and, where a local
 * fallback exists, use stores rooted at the find-bugs directory under the data folder. Output is
 * always JSON on stdout. reportStatus turns a CheckStatus into exit 0, 1 or 3, runCli turns thrown
 * errors into 2 or 3, and reportRunAnswer returns 4 for a run still going. Local runs register JVM
 * shutdown hooks so runners and Maestro handles stop if the process exits mid-run, and remove the
 * hooks afterwards.
 */
package app.routes

import app.routes.CliLauncher.ShellQuoting
import com.altatix.cli.findbugs.RunAnswer
import com.altatix.client.Json
import com.altatix.findbugs.FindBugsGuide
import com.altatix.findbugs.ReviewChanges
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.engine.ProjectEngine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.FactKind
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.PlaywrightChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.findbugs.target.LocalApps
import com.altatix.mobilepilot.MaestroFlow
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException

/**
 * The shell's command line for `wtfcode find-bugs`.
 *
 * Verbs go to the running app through [app] when there is one. Most of them
 * fall back to the files under the Find Bugs directory when it is absent or
 * has no answer. The [command] is the launcher the guide pages are written for.
 *
 * The defaults read the real process environment and stdin; passing a map and a stream instead
 * lets the commands run without either.
 */
class BugHuntCommands(
    private val env: Map<String, String> = System.getenv(),
    private val input: InputStream = System.`in`,
) {
    /**
     * Null when WTFCODE_APP is unset or blank. Every `app?.` call then yields null, which sends
     * the verb to its local fallback or to failAppNotOpen. A null answer from a present client
     * takes the same path, because the fallbacks sit behind `?:`.
     */
    private val app = env["WTFCODE_APP"]?.takeIf { it.isNotBlank() }?.let(::FindBugsClient)
    /**
     * The launcher from WTFCODE_SELF is shell-quoted before " find-bugs" is appended, so a path
     * with spaces still pastes into a shell. This string is what the guide pages and the RUNNING
     * result's `next` line print.
     */
    private val command = env["WTFCODE_SELF"]?.takeIf { it.isNotBlank() }
        ?.let { "${ShellQuoting.quoteShellArg(it)} find-bugs" } ?: "wtfcode find-bugs"

    /**
     * Returns the process exit status. Help, success, failed checks, invalid input, blocked and
     * still-running outcomes each map to one of 0, 1, 2, 3 or 4.
     */
    fun runCli(args: List<String>): Int {
        // Help is shown only when the flag is the sole argument; "--help" followed by anything
        // else goes on to runCommand as a command name.
        if (args.isEmpty() || args == listOf("--help") || args == listOf("-h")) {
            // The usage text goes to stdout, not stderr, and the call exits 0, so asking for help
            // never counts as an error.
            println(
                """
            Usage:
              wtfcode find-bugs guide [<page>]                           How to hunt for bugs with these commands, short: read it first; a page is one topic of it (plan, run, issue…) or a skill (how to write one kind of test)
              wtfcode find-bugs knowledge <folder>                       What earlier hunts learned about the app, each fact with whether it still holds
              wtfcode find-bugs learn <folder> <facts.json|->            Keep what a run taught you about the app; a known key is updated
              wtfcode find-bugs forget <folder> <key>                    Forget a fact that no longer holds
              wtfcode find-bugs changes <folder> [<base> <head>]         Resolve a Git review range
              wtfcode find-bugs setup                                    What this machine lacks before tests can run
              wtfcode find-bugs install <need>                           Fetch a need the app can install (maestro, chromedriver)
              wtfcode find-bugs runners <folder>                         The folder's saved runners, with their state and address
              wtfcode find-bugs start <folder> <runner|->                Ask the person to start a runner; - reads one written from the code
              wtfcode find-bugs stop <folder> <runner>                   Stop a runner
              wtfcode find-bugs sign-in <folder> <name> <url>            Ask the person to sign in themselves at a local address; tests start from it with // session: by-hand:<name>
              wtfcode find-bugs origins                                  Discover running local HTTP apps
              wtfcode find-bugs devices                                  Discover Android devices and booted iOS simulators
              wtfcode find-bugs tests <folder>                           List the saved tests (.maestro, .playwright) with their last results
              wtfcode find-bugs plan <folder> <plan.json|->              Write the hunt's plan: each change with its level (UNIT, INTEGRATION, UI) and why
              wtfcode find-bugs skip <folder> <line> <why>               Say why a line of the plan is not checked
              wtfcode find-bugs hunt <folder>                            Each line of the plan with what its runs showed
              wtfcode find-bugs test <folder> <test file>... [--check <line>[,<line>]] [--wait <seconds>]
                                                                         Run the project's own tests with its own command, as a runner
              wtfcode find-bugs run <folder> <test> [<device>] [--check <line>[,<line>]] [--wait <seconds>]
                                                                         Run a test: a project test file with its own command, a Playwright spec or a flow with a url in
                                                                         headless Chrome, a flow with an appId on a device that has its app; past the wait (90 s) it prints
                                                                         RUNNING and goes on in the app
              wtfcode find-bugs result <folder> <run id> [--wait <seconds>]
                                                                         Wait for a run's verdict, or read a kept one
              wtfcode find-bugs requirements <folder>                    What the person says the app is meant to do: files of the folder and pasted text
              wtfcode find-bugs issue <folder> <report.json|->           Report a bug a run showed
              wtfcode find-bugs web <folder> <flow.yaml|->               Run a flow in headless Chrome
              wtfcode find-bugs mobile <folder> <flow.yaml|-> <device>   Run a flow on the named device

            Use - to read a test or a report from stdin. Every command prints JSON.

            Exit status: 0 success, 1 failed check, 2 invalid input, 3 blocked, 4 still running (run `next`).
                """.trimIndent()
            )
            return 0
        }
        // runBlocking bridges to the suspending verbs. The catch order below decides the exit
        // status for each kind of failure.
        return try {
            runBlocking { runCommand(args.first(), args.drop(1)) }
        } catch (problem: CancellationException) {
            // Kotlin's CancellationException is an IllegalStateException, so without this clause
            // the generic Exception clause would swallow it and report a plain status 3.
            throw problem
        } catch (problem: IllegalArgumentException) {
            // Failed `require` checks and unreadable or malformed inputs all surface here as
            // invalid input, status 2.
            System.err.println(problem.message); 2
        } catch (problem: FindBugsException) {
            // A 400 from the app or the local stores means bad input (2). Any other code, such as
            // 404 for no hunt or run and 503 for no app, means blocked (3).
            System.err.println(problem.message); if (problem.status == 400) 2 else 3
        } catch (problem: Exception) {
            // Exceptions without a message fall back to the class's simple name, so stderr is
            // never just "null".
            System.err.println(problem.message ?: problem.javaClass.simpleName); 3
        }
    }

    /** Runs one verb and returns the status it reports. */
    private suspend fun runCommand(name: String, args: List<String>): Int = when (name) {
        "devices" -> {
            // Each verb checks its argument count with `require`, so a wrong count prints that
            // verb's usage line and exits 2.
            require(args.isEmpty()) { "Usage: wtfcode find-bugs devices" }
            reportStatus(DeviceLister.listDevices())
        }
        "setup" -> {
            require(args.isEmpty()) { "Usage: wtfcode find-bugs setup" }
            // Setup and install need no folder and never use the app client.
            reportStatus(createDriver().setup())
        }
        "install" -> {
            require(args.size == 1) { "Usage: wtfcode find-bugs install <need>" }
            // Filled in by the install's progress callback.
            var elapsedMs = -1L
            reportStatus(
                createDriver().install(args[0]) {
                    elapsedMs = it.inWholeMilliseconds.coerceAtLeast(0L)
                },
            )
        }
        "sign-in" -> {
            require(args.size == 3) { "Usage: wtfcode find-bugs sign-in <folder> <name> <url>" }
            // Sign-in exists only in the app. With no client, or a null answer, it fails with 503
            // and exits 3.
            val kept = app?.askSignIn(resolveFolder(args[0]), args[1], args[2]) ?: failAppNotOpen()
            reportStatus(kept)
        }
        "run" -> {
            // --check is removed first, then --wait, and what is left is folder, test and an
            // optional device. For example, `/p login.yaml --check 1,2 pixel` gives check "1,2",
            // wait 90 and positional `/p login.yaml pixel`.
            val (check, rest) = takeOption(args, "--check")
            val (waitSeconds, positional) = takeWaitSeconds(rest)
            require(positional.size >= 2 && positional.size < 4) {
                "Usage: wtfcode find-bugs run <folder> <test> [<device>] [--check <line>[,<line>]] [--wait <seconds>]"
            }
            val folder = resolveFolder(positional[0])
            // "-" reads the test source from stdin, capped at 512 KiB, as a draft. Anything else
            // is a saved test path, which is passed through unresolved.
            val ref = if (positional[1] == "-") {
                TestRef.Draft(readBoundedBytes("Test").decodeToString())
            } else {
                TestRef.Saved(positional[1])
            }
            runTest(folder, ref, positional.getOrNull(2), waitSeconds, check)
        }
        "test" -> {
            val (check, rest) = takeOption(args, "--check")
            val (waitSeconds, positional) = takeWaitSeconds(rest)
            require(positional.size >= 2) {
                "Usage: wtfcode find-bugs test <folder> <test file>... [--check <line>[,<line>]] [--wait <seconds>]"
            }
            val folder = resolveFolder(positional[0])
            // Every positional argument after the folder is a project test file. A project run
            // takes no device.
            runTest(folder, TestRef.Project(positional.drop(1)), null, waitSeconds, check)
        }
        "tests" -> {
            require(args.size == 1) { "Usage: wtfcode find-bugs tests <folder>" }
            val folder = resolveFolder(args[0])
            // The listing reads the kept runs from the same find-bugs directory that local runs
            // record into.
            reportStatus(TestLister.list(folder, FindBugsRuns(findBugsDirectory())))
        }
        "web" -> {
            require(args.size == 2) { "Usage: wtfcode find-bugs web <folder> <flow.yaml|->" }
            val folder = resolveFolder(args[0])
            val flow = readFlow(args[1])
            // Web runs never go through the app. The evidence's own status picks the exit code, so
            // a failed flow exits 1.
            reportEvidence(runWithShutdownHook { session -> EvidenceRunner(folder, flow)(session) })
        }
        "mobile" -> {
            require(args.size == 3) {
                "Usage: wtfcode find-bugs mobile <folder> <flow.yaml|-> <device>"
            }
            val folder = resolveFolder(args[0])
            val flow = readFlow(args[1])
            // The whole argument list, meaning folder, flow source and device, is handed to the
            // runner. The device is args[2] and is not validated here.
            reportEvidence(runWithShutdownHook { session -> ListedEvidenceRunner(folder, flow, args)(session) })
        }
        "plan" -> {
            require(args.size == 2) {
                "Usage: wtfcode find-bugs plan <folder> <plan.json|->"
            }
            val folder = resolveFolder(args[0])
            val steps = readPlan(args[1])
            // The app records the plan when it answers. Otherwise HuntStore writes it under the
            // find-bugs directory, and either way the resulting hunt is printed.
            val hunt = app?.planHunt(folder, steps) ?: HuntStore(findBugsDirectory()).planHunt(folder, steps)
            writeHunt(hunt)
        }
        "skip" -> {
            require(args.size >= 3) { "Usage: wtfcode find-bugs skip <folder> <line> <why>" }
            val folder = resolveFolder(args[0])
            // Every word after the line id is joined with single spaces, so the reason needs no
            // quoting: `skip /p 3 not reachable yet` gives "not reachable yet".
            val why = args.drop(2).joinToString(" ")
            val hunt = app?.skipCheck(folder, args[1], why)
                ?: HuntStore(findBugsDirectory()).skipCheck(folder, args[1], why)
            writeHunt(hunt)
        }
        "hunt" -> {
            require(args.size == 1) { "Usage: wtfcode find-bugs hunt <folder>" }
            val folder = resolveFolder(args[0])
            // A hunt with an empty id counts as no hunt at all, so both cases give 404 and exit 3.
            val hunt = app?.currentHunt(folder) ?: HuntStore(findBugsDirectory()).load(folder)
            if (hunt != null && hunt.id.isNotEmpty()) {
                writeHunt(hunt)
            } else {
                throw FindBugsException(
                    404,
                    "No hunt has begun in this folder: write your plan with `plan` first.",
                )
            }
        }
        "result" -> {
            val (waitSeconds, positional) = takeWaitSeconds(args)
            require(positional.size == 2) {
                "Usage: wtfcode find-bugs result <folder> <run id> [--wait <seconds>]"
            }
            val folder = resolveFolder(positional[0])
            val runId = positional[1]
            // Only the app can answer Going or Stopped. The local fallback reads a kept run and
            // always wraps it as Done, and it ignores waitSeconds.
            val answer = app?.fetchRunResult(folder, runId, waitSeconds)
                ?: RunAnswer.Done(
                    FindBugsRuns(findBugsDirectory()).readRun(runId) ?: throw FindBugsException(
                        404,
                        "No run has the id $runId. A run stopped before its verdict is not kept: run the test again.",
                    ),
                )
            reportRunAnswer(folder, answer)
        }
        "runners" -> {
            require(args.size == 1) { "Usage: wtfcode find-bugs runners <folder>" }
            // Runner commands have no local fallback. The shadowing local makes `app` non-null for
            // the call below.
            val app = app ?: failAppNotOpen()
            reportStatus(app.listRunners(resolveFolder(args[0])) ?: failAppNotOpen())
        }
        "start" -> {
            require(args.size == 2) {
                "Usage: wtfcode find-bugs start <folder> <runner|->"
            }
            val folder = resolveFolder(args[0])
            // With "-", the runner draft comes from stdin and no name is sent. Otherwise the name
            // is sent with no draft. The safe call skips evaluating readRunner(), so stdin is read
            // only when an app client exists.
            val runners = if (args[1] == "-") {
                app?.proposeRunner(folder, null, readRunner())
            } else {
                app?.proposeRunner(folder, args[1], null)
            }
            reportStatus(runners ?: failAppNotOpen())
        }
        "stop" -> {
            require(args.size == 2) { "Usage: wtfcode find-bugs stop <folder> <runner>" }
            val app = app ?: failAppNotOpen()
            reportStatus(app.stopRunner(resolveFolder(args[0]), args[1]) ?: failAppNotOpen())
        }
        "knowledge" -> {
            require(args.size == 1) { "Usage: wtfcode find-bugs knowledge <folder>" }
            val folder = resolveFolder(args[0])
            // Facts come from the app or the local KnowledgeStore, and both go through factsReport
            // so the output shape is the same.
            reportStatus(factsReport(app?.listKnownFacts(folder) ?: createStore().loadKnown(folder)))
        }
        "forget" -> {
            require(args.size == 2) { "Usage: wtfcode find-bugs forget <folder> <key>" }
            val folder = resolveFolder(args[0])
            // The reply echoes the key beside the store's answer, so a key that was never known
            // still prints a result rather than failing.
            val forgotten = app?.forgetKnowledge(folder, args[1]) ?: createStore().forgetKnowledge(folder, args[1])
            reportStatus(mapOf("key" to args[1], "forgotten" to forgotten))
        }
        "requirements" -> {
            require(args.size == 1) {
                "Usage: wtfcode find-bugs requirements <folder>"
            }
            val folder = resolveFolder(args[0])
            // Falls back to reading requirements from the find-bugs directory when no app answers.
            reportStatus(
                app?.listRequirements(folder)
                    ?: RequirementsReader(findBugsDirectory()).listRequirements(folder),
            )
        }
        "origins" -> {
            require(args.isEmpty()) { "Usage: wtfcode find-bugs origins" }
            // Local discovery is used when the app is absent or returns null.
            reportStatus(app?.listOrigins() ?: LocalApps.get())
        }
        "changes" -> {
            require(args.size == 1 || args.size == 3) { "Usage: wtfcode find-bugs changes <folder> [<base> <head>]" }
            // Unlike other verbs, the folder is taken as given rather than through resolveFolder,
            // so a missing path is not rejected here. The size check means base and head come
            // together or not at all.
            val folder = Path.of(args[0])
            val base = args.getOrNull(1)
            val head = args.getOrNull(2)
            reportStatus(ReviewChanges.collect(folder, base, head))
        }
        "guide" -> {
            require(args.size <= 1) { "Usage: wtfcode find-bugs guide [<page>]" }
            // An unknown page name falls back to the overview rather than failing, and the guide
            // always exits 0.
            val rendered = when (val page = args.firstOrNull()) {
                null -> FindBugsGuide.overview(command)
                else -> FindBugsGuide.page(page, command) ?: FindBugsGuide.overview(command)
            }
            println(rendered)
            0
        }
        "issue" -> {
            require(args.size == 2) { "Usage: wtfcode find-bugs issue <folder> <report.json|->" }
            val folder = resolveFolder(args[0])
            val report = readIssueReport(args[1])
            // Locally, the report is filed against runs kept under the same find-bugs directory.
            reportStatus(
                payload = app?.reportIssue(folder, report)
                    ?: run {
                        val runs = FindBugsRuns(findBugsDirectory())
                        IssueFiler(findBugsDirectory(), runs).file(folder, report)
                    },
            )
        }
        "learn" -> {
            require(args.size == 2) {
                "Usage: wtfcode find-bugs learn <folder> <facts.json|->"
            }
            val folder = resolveFolder(args[0])
            val facts = readFacts(args[1])
            // Local learning also logs changed facts into the current hunt, as learnFacts shows.
            reportStatus(factsReport(app?.addKnowledge(folder, facts) ?: learnFacts(folder, facts)))
        }
        else -> throw IllegalArgumentException(
            "Unknown Find Bugs command: $name. Run wtfcode find-bugs --help.",
        )
    }

    /** Runs [target] through [app] when it answers, otherwise locally against the recorded hunt. */
    private suspend fun runTest(
        workspace: Path,
        target: TestRef,
        device: String?,
        wait: Long,
        check: String?,
    ): Int {
        // A non-null stream means the app took the run, and its answer is printed as is. Nothing
        // below runs, so no local hunt entry is written here.
        val streamed = app?.streamRun(workspace, target, device, wait, check)
        if (streamed != null) return reportRunAnswer(workspace, streamed)

        val store = HuntStore(findBugsDirectory())
        val recorded = store.load(workspace)
        // Check names are checked against the recorded plan before any test starts, so an unknown
        // line fails with 404 and nothing runs.
        val huntChecks = parseCheckNames(check, recorded)
        // Project targets run the project's own command. Saved browser tests and drafts with a
        // spec header run as Playwright checks. Saved Maestro flows and other drafts open a
        // Maestro session. Any other saved path also runs as a project test.
        var evidence = when (target) {
            is TestRef.Project -> runTest(workspace, target)
            is TestRef.Saved -> when {
                TestRef.isBrowserTest(target.path) -> runChecks(workspace, MaestroFlow.File(target.path))
                TestRef.isMaestroFlow(target.path) -> runWithShutdownHook { transport ->
                    SavedTestEvidenceRunner(workspace, target, device)(transport)
                }

                else -> runTest(workspace, target)
            }

            is TestRef.Draft -> {
                val draft = MaestroFlow.Draft(target.source)
                if (hasSpecHeader(draft)) runChecks(workspace, draft)
                else runWithShutdownHook { transport ->
                    DraftEvidenceRunner(workspace, draft, device)(transport)
                }
            }
        }
        // Names given in check take precedence; only when none are given are ids taken from the
        // recorded hunt for this flow. Project targets also pass their files, and other targets
        // pass none.
        val checkIds = huntChecks.ifEmpty {
            // Project targets pass their file list so the hunt can match lines by file as well as
            // by flow.
            recorded?.linesFor(evidence.flow, (target as? TestRef.Project)?.files.orEmpty())
                .orEmpty().map { it.id }
        }
        // Only the first id becomes the evidence's checkId. With no ids at all, nothing is written
        // through FindBugsRuns.
        val headline = checkIds.firstOrNull()
        // With, say, ids ["2", "5"], the evidence is stamped with check "2" and kept as a run.
        // With no ids, the run is not kept, and recordRun then stores a null runId.
        if (headline != null) {
            evidence = evidence.copy(check = headline)
            FindBugsRuns(findBugsDirectory()).record(evidence)
        }
        // Check ids are read again from the evidence as it now stands.
        val lineIds = huntChecks.ifEmpty {
            recorded?.linesFor(evidence.flow, (target as? TestRef.Project)?.files.orEmpty())
                .orEmpty().map { it.id }
        }
        // The located source is read on the IO dispatcher, interruptibly, and becomes the note of
        // the hunt entry.
        val source = runInterruptible(Dispatchers.IO) { locateRef(workspace, target) }
        // The hunt entry is appended even when no check ids were found. Its check is then null.
        recordRun(workspace, evidence, lineIds, source)
        // Local results are wrapped as Done so they print through the same path as app answers.
        return reportRunAnswer(workspace, RunAnswer.Done(evidence))
    }

    /**
     * Splits on commas, trims, drops blanks and duplicates, keeping first-seen order: " 1, 2,,1 "
     * gives ["1", "2"]. A null or empty value yields an empty list and never throws.
     */
    private fun parseCheckNames(raw: String?, hunt: Hunt? = null): List<String> {
        val trimmed = raw.orEmpty()
            .split(",")
            .asSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
        // With no hunt, every name is a stray, so any non-empty list leads to the "no plan yet"
        // message.
        val strays = trimmed.filter { hunt?.check(it) == null }
        if (strays.isNotEmpty()) {
            // Status 404 makes runCli exit 3. The message lists the plan's line ids so the caller
            // can pick valid ones.
            throw FindBugsException(404,
                if (hunt?.plan.isNullOrEmpty())
                    "There is no plan yet, so `--check ${trimmed.joinToString(",")}` names no line. Record the plan with `plan` first."
                else "The plan has no line ${strays.joinToString(", ")}. Its lines are " +
                    "${hunt!!.plan.joinToString(", ") { it.id.toString() }}.")
        }
        return trimmed
    }

    /** Records an agent's run of the given checks as a new entry of the hunt. */
    private suspend fun recordRun(project: Path, evidence: RunEvidence, checks: List<String>, note: String) {
        // The hunt is loaded again here rather than taken from the caller, so the level reflects
        // the plan as it now stands.
        val store = HuntStore(findBugsDirectory())
        val hunt = store.load(project)
        // The first named check that the plan knows decides the level; otherwise the engine's own.
        val level = checks.firstNotNullOfOrNull { hunt?.check(it)?.level }
            ?: (evidence.engine ?: Engine.MAESTRO).level
        // The run id is kept only when that run can still be read back.
        val runId = evidence.id?.let { id ->
            if (FindBugsRuns(findBugsDirectory()).readRun(id) != null) id else null
        }
        // A single check goes only in `check`. Two or more also fill `checks`: ["2", "5"] gives
        // check "2" and checks ["2", "5"], while ["2"] gives check "2" and empty checks.
        val entry = HuntEntry.Ran(
            runId = runId,
            flow = evidence.flow,
            engine = evidence.engine,
            level = level,
            check = checks.firstOrNull(),
            status = evidence.status,
            error = evidence.error,
            failures = evidence.failures,
            by = "agent",
            startedAt = evidence.startedAt,
            checks = if (checks.size > 1) checks else emptyList(),
            note = note
        )
        // The entry is appended to the project's hunt log, with `by` fixed to "agent".
        store.append(project, entry)
    }

    /** Runs one test of the project, stopping its tests if the JVM exits before it ends. */
    private suspend fun runTest(project: Path, ref: TestRef): RunEvidence {
        // The runner is created before the hook so that the hook and the finally block both stop
        // the same instance.
        val runner = TestRunner()
        val runtime = Runtime.getRuntime()
        // The hook thread is only registered, not started. The JVM starts it at shutdown.
        val hook = Thread({ stopTests(runner) }, "find-bugs-stop-tests")
        runtime.addShutdownHook(hook)
        try {
            try {
                val engine = ProjectEngine(runner, FindBugsRuns(findBugsDirectory()), findBugsDirectory())
                return engine.run(project, ref, null, NoOpSink)
            } finally {
                // The inner finally stops the runner whether the engine returns or throws, before
                // the hook is removed.
                runner.stop()
            }
        } finally {
            // removeShutdownHook throws IllegalStateException once shutdown has begun. runCatching
            // ignores that, so the hook then runs and stops the runner itself.
            runCatching { runtime.removeShutdownHook(hook) }
        }
    }

    /**
     * The store and the runs share the same find-bugs directory.
     */
    private fun createStore(): KnowledgeStore = KnowledgeStore(findBugsDirectory(), FindBugsRuns(findBugsDirectory()))

    /**
     * Records facts locally and logs into the hunt only those whose revision moved.
     */
    private suspend fun learnFacts(folder: Path, facts: List<Fact>): List<KnownFact> {
        val store = createStore()
        val known = store.loadKnown(folder)
        // Revisions are captured before recording so they can be compared with what record
        // returns. A new key maps to null, which never equals a revision, so new facts are logged
        // too.
        val revisions = known.associate { it.fact.key to it.fact.revision }
        val recorded = store.record(folder, facts)
        val hunts = HuntStore(findBugsDirectory())
        // Facts are recorded first, so they are kept even when no hunt exists to log them.
        if (hunts.load(folder) == null) {
            // Without a current hunt, the learned facts are not logged.
            return recorded
        }
        // Only the facts that actually changed (or joined) reach the log.
        recorded.map { it.fact }.filter { revisions[it.key] != it.revision }.forEach { fact ->
            hunts.append(
                folder,
                HuntEntry.Learned(
                    key = fact.key,
                    kind = fact.kind,
                    fact = fact.fact,
                    revision = fact.revision,
                    run = fact.run,
                ),
            )
        }
        return recorded
    }

    /** The knowledge map, with the note naming `learn`, this command's way to keep facts. */
    private fun factsReport(known: List<KnownFact>): Map<String, Any?> = ResultFormatter.knowledgeToMap(known, "learn")

    /**
     * Accepts a path or "-" for stdin, with the same 512 KiB limit as other stdin inputs.
     */
    private fun readFacts(source: String): List<Fact> {
        val raw = if (source == "-") {
            readBoundedBytes("Facts").decodeToString()
        } else {
            try {
                Files.readString(Path.of(source))
            } catch (_: IOException) {
                throw IllegalArgumentException("The facts $source cannot be read.")
            }
        }
        return try {
            val root = Json.mapper.readTree(raw)
            // Both a bare array and `{"facts": [...]}` are accepted. For any other shape, path()
            // gives a missing node that is not an array, which leads to the example below.
            val array = if (root.isArray) root else root.path("facts")
            if (!array.isArray) {
                throw IllegalArgumentException(
                    "Facts are `{\"facts\": [{\"key\": \"onboarding\", \"kind\": \"ONBOARDING\", " +
                        "\"fact\": \"…\", \"steps\": [\"…\"], \"run\": \"<run id>\"}]}`.",
                )
            }
            // Whatever the input gives for evidence, timestamps, revision and source is discarded,
            // so every parsed fact starts at revision 1 with source "agent"; its run is kept.
            array.toList().map {
                // Each element is bound to Fact and then overwritten with fixed values, so the
                // stored revision and source come from the store's own bookkeeping, not from
                // input.
                Json.mapper.treeToValue(it, Fact::class.java)
                    .copy(
                        evidence = null,
                        createdAt = 0,
                        updatedAt = 0,
                        revision = 1,
                        source = "agent",
                    ) // the agent never sets these
            }
        } catch (e: JacksonException) {
            // Jackson errors become invalid input (exit 2). The message lists every FactKind to
            // help fix a bad kind.
            throw IllegalArgumentException(
                "The facts are not the JSON `learn` takes: ${e.originalMessage}. " +
                    "Kinds are ${FactKind.entries.joinToString()}.",
            )
        }
    }

    // ---- The plan (the agent writes it) -------------------------------

    private fun readPlan(source: String): List<Check> {
        // Same input rules as facts: a path or "-" for size-limited stdin.
        val raw = if (source == "-") {
            readBoundedBytes("Plan").decodeToString()
        } else {
            try {
                Files.readString(Path.of(source))
            } catch (_: IOException) {
                throw IllegalArgumentException("The plan $source cannot be read.")
            }
        }
        // The plan is either the bare list or `{"checks": [...]}`.
        return try {
            val root = Json.mapper.readTree(raw)
            // If root is neither an array nor an object with a "checks" array, the usage example
            // below is thrown.
            val array = if (root.isArray) root else root.path("checks")
            if (!array.isArray) {
                throw IllegalArgumentException(
                    "A plan is `{\"checks\": [{\"id\": \"1\", \"change\": \"…\", \"level\": \"UNIT\", " +
                        "\"why\": \"…\"}]}`.",
                )
            }
            // Check fields, including the level enum, are bound by Jackson. A bad level surfaces
            // as the JacksonException handled below.
            array.toList().map { Json.mapper.treeToValue(it, Check::class.java) }
        } catch (e: JacksonException) {
            // Turned into exit 2, naming the allowed levels.
            throw IllegalArgumentException(
                "The plan is not the JSON one takes: ${e.originalMessage}. " +
                    "Levels are UNIT, INTEGRATION and UI.",
            )
        }
    }

    // ---- Rendering ------------------------------------------------------

    private fun writeHunt(hunt: Hunt): Int = reportStatus(ResultFormatter.huntToMap(hunt))

    // ---- Maestro ---------------------------------------------------------

    /** The project's Maestro config, kept under the data folder. */
    private fun maestroConfig(): MaestroConfig {
        // The data directory is made absolute and normalized, so the Maestro folder resolves the
        // same way whatever the working directory.
        val root = AppPaths.resolveDataDir(env).toAbsolutePath().normalize()
        return MaestroConfig(root.resolve("maestro"))
    }

    private fun createDriver(): EnvironmentSetup {
        val config = maestroConfig()
        // The probe gets the Maestro port and the find-bugs directory, and the setup gets the same
        // config.
        return EnvironmentSetup(EnvironmentProbe(findBugsDirectory(), config.port()), config)
    }

    /**
     * Returning Nothing lets this stand on the right of `?:` in any expression. Status 503 makes
     * runCli exit 3.
     */
    private fun failAppNotOpen(): Nothing =
        throw FindBugsException(
            503,
            "The app is not open on this folder, so its runners cannot be listed or started from here. " +
                "Go on without them: start the program yourself the way the project does (its README, " +
                "package.json scripts, build files), in the background, or ask the person in your reply " +
                "to start it. Then write your tests and run them.",
        )

    // ---- Side inputs ------------------------------------------------------

    /** Reads a runner from standard input. */
    private fun readRunner(): RunnerDraft =
        try {
            // Unknown or malformed runner JSON becomes invalid input, exit 2.
            Json.mapper.readValue(readBoundedBytes("Runner").decodeToString(), RunnerDraft::class.java)
        } catch (e: JacksonException) {
            throw IllegalArgumentException("The runner is not the JSON one takes: ${e.originalMessage}")
        }

    /**
     * Recomputed on every call from env. All stores, run records and sessions in this class
     * resolve to the same directory.
     */
    private fun findBugsDirectory(): Path = AppPaths.resolveDataDir(env).toAbsolutePath().normalize().resolve("find-bugs")

    private fun resolveFolder(path: String): Path =
        try {
            // toRealPath follows symlinks and throws for a missing path, so every folder passed on
            // is absolute and existing. A missing one exits 2.
            Path.of(path).toRealPath()
        } catch (_: IOException) {
            throw IllegalArgumentException("The folder $path does not exist.")
        }

    /** Reads a flow (file path, or a draft on standard input). */
    private fun readFlow(source: String): MaestroFlow =
        if (source == "-")
            /**
             * A draft flow keeps its YAML in memory. A file flow keeps the path, which is not
             * checked here.
             */
            MaestroFlow.Draft(readBoundedBytes("Test").decodeToString())
        else
            MaestroFlow.File(source)

    /**
     * The header is looked for in the file or in the draft text. runTest uses the answer to send
     * drafts to Playwright rather than Maestro.
     */
    private fun hasSpecHeader(flow: MaestroFlow): Boolean = when (flow) {
        is MaestroFlow.File -> SpecHeader.presentInFile(flow.path)
        is MaestroFlow.Draft -> SpecHeader.presentInYaml(flow.yaml)
    }

    /** Runs the Playwright checks for [flow] at [path]. */
    private suspend fun runChecks(
        path: Path,
        flow: MaestroFlow,
    ): RunEvidence = PlaywrightChecks(
        SpecRunFlowRef(SpecRunner(PlaywrightTest(AppPaths.findPlaywrightTest()))),
        FindBugsRuns(findBugsDirectory()),
        findBugsDirectory(),
    ).run(path, flow)

    /** An issue report from its path, or an inline {@code -} read from [input] up to the byte limit. */
    private fun readIssueReport(source: String): IssueReport {
        // A path is read whole from disk. "-" is read from stdin up to 512 KiB.
        val text = when (source) {
            "-" -> readBoundedBytes("Issue report").decodeToString()
            else -> try {
                Files.readString(Path.of(source))
            } catch (e: IOException) {
                throw IllegalArgumentException("The report ${source} cannot be read.")
            }
        }
        try {
            // The report is bound straight to IssueReport with no field overrides, unlike facts.
            return Json.mapper.readValue(text, IssueReport::class.java)
        } catch (jsonException: JacksonException) {
            throw IllegalArgumentException("The report is not the JSON an issue takes: ${jsonException.originalMessage}")
        }
    }

    /** Bounded direct-command input; returns at most 512 KiB, rejecting more without retaining it. */
    private fun readBoundedBytes(what: String): ByteArray {
        // Exactly 512 KiB is accepted. Reading one byte more is how larger input is detected:
        // 524288 bytes pass and 524289 are rejected. readNBytes blocks until it has limit + 1
        // bytes or reaches end of stream.
        val limit = 524288
        val bytes = input.readNBytes(limit + 1)
        if (bytes.size > limit) throw IllegalArgumentException("${what} exceeds 512 KiB.")
        return bytes
    }

    /**
     * Runs [action] with a fresh Maestro handle. The handle is stopped when the action ends, and by a
     * shutdown hook if the JVM exits first.
     */
    private suspend fun runWithShutdownHook(action: suspend (MaestroSession) -> RunEvidence): RunEvidence {
        // One RunConfig per call, shared by the session, the finally block and the shutdown hook,
        // so each path stops the same handle.
        val runConfig = RunConfig()
        val runtime = Runtime.getRuntime()
        val closer = Thread({ closeHandle(runConfig) }, "find-bugs-stop-maestro").apply {
            runtime.addShutdownHook(this)
        }
        return try {
            // The session is built from this run's config, the find-bugs directory and the
            // resolved Maestro config.
            action(MaestroSession(runConfig, findBugsDirectory(), maestroConfig().resolve()))
        } finally {
            try {
                // Stop comes before hook removal and sits in its own try, so a failing stop still
                // leads to the hook being removed.
                runConfig.stop()
            } finally {
                runCatching { runtime.removeShutdownHook(closer) }
            }
        }
    }

    /**
     * The evidence's status picks the exit code: PASSED 0, FAILED 1, BLOCKED 3.
     */
    private fun reportEvidence(evidence: RunEvidence): Int =
        reportStatus(ResultFormatter.evidenceToMap(evidence), status = evidence.status)

    /** Answers for whatever the run produced: a verdict, or a pointer back here while the test is still going. */
    private fun reportRunAnswer(path: Path, answer: RunAnswer): Int =
        when (answer) {
            is RunAnswer.Done -> reportEvidence(answer.evidence)
            is RunAnswer.Going -> {
                // The `next` value is a ready-to-paste `result` command with the folder
                // shell-quoted and the run id. Exit 4 means still running.
                println(
                    Json.write(
                        mapOf(
                            "status" to "RUNNING",
                            "id" to answer.id,
                            "next" to "$command result ${ShellQuoting.quoteShellArg(path.toString())} ${answer.id}",
                            "message" to
                                "The test is still running in the app. Run `next` to wait for its verdict; nothing is lost meanwhile.",
                        ),
                    ),
                )
                4
            }
            is RunAnswer.Stopped -> {
                // A stopped run is not kept, so the caller must rerun. It exits 3 as blocked.
                println(
                    Json.write(
                        mapOf(
                            "status" to "STOPPED",
                            "id" to answer.id,
                            "error" to "The run was stopped before its verdict. Run the test again.",
                        ),
                    ),
                )
                3
            }
        }

    /** Removes one option and its value, naming a missing value instead of silently ignoring it. */
    private fun takeOption(args: List<String>, option: String): Pair<String?, List<String>> {
        // Only the first occurrence is removed, and later repeats stay among the positionals. The
        // value is trimmed and must be non-blank and not start with "--": `--check --wait 30`
        // fails.
        val index = args.indexOf(option)
        if (index < 0) return null to args
        val value = args.getOrNull(index + 1)?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("--") }
            ?: throw IllegalArgumentException("$option takes a value.")
        return value to args.filterIndexed { i, _ -> i != index && i != index + 1 }
    }

    /** Removes `--wait` and its seconds; 90 seconds when the option is absent. */
    private fun takeWaitSeconds(args: List<String>): Pair<Long, List<String>> {
        // Any whole number from 10 to 600 inclusive is accepted. "5", "601" or "abc" fail with
        // exit 2, and only the first --wait is removed.
        val index = args.indexOf("--wait")
        if (index < 0) return 90L to args
        val seconds = args.getOrNull(index + 1)?.toLongOrNull()?.takeIf { it in 10L..600L }
            ?: throw IllegalArgumentException("--wait takes seconds, from 10 to 600.")
        return seconds to args.filterIndexed { i, _ -> i != index && i != index + 1 }
    }

    /** Prints the payload as JSON and returns the exit code for the status. */
    private fun reportStatus(payload: Any, status: CheckStatus = CheckStatus.PASSED): Int {
        // The default status PASSED makes most verbs exit 0 whenever they print.
        println(Json.write(payload))
        return when (status) {
            CheckStatus.PASSED -> 0
            CheckStatus.FAILED -> 1
            CheckStatus.BLOCKED -> 3
        }
    }

    /** Stops the project's tests; the shutdown hook calls it when the JVM exits mid-run. */
    private fun stopTests(runner: TestRunner) = runner.stop()

    /** Stops the Maestro handle; the shutdown hook calls it when the JVM exits mid-run. */
    private fun closeHandle(config: RunConfig) = config.stop()

    /**
     * Locating the source needs no instance state, so it lives in the companion.
     */
    private companion object {

        private fun locateRef(path: Path, ref: TestRef): String = RefLocator.locate(path, ref)
    }

    /** Listener that ignores every run event. */
    private object NoOpSink : RunListener {
        override fun isQuiet() = false
        /**
         * Every callback is empty, so local project runs report nothing while they run and only
         * the final evidence is printed.
         */
        override suspend fun onStep(number: String, glyph: String, label: String) {}
        override suspend fun onNote(text: String) {}
        override suspend fun onProgress(label: String?, step: Int) {}
        override suspend fun onSteps(steps: List<FlowStep>) {}
        override suspend fun onDone(message: String) {}
    }
}
