package app.routes

import com.altatix.cli.findbugs.RunAnswer
import com.altatix.findbugs.FindBugsGuide
import com.altatix.findbugs.ReviewChanges
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.target.LocalApps
import java.io.InputStream
import java.nio.file.Path

/**
 * The shell's command line for `wtfcode find-bugs`.
 *
 * Verbs go to the running app through [app] when there is one. Most of them
 * fall back to the files under the Find Bugs directory when it is absent or
 * has no answer. The [command] is the launcher the guide pages are written for.
 */
class BugHuntCommands
internal constructor(
    private val input: InputStream,
    private val app: FindBugsClient?,
    private val command: String,
) {
    /** A listener that shows nothing. */
    private object NoOpSink : RunListener {
        override suspend fun onStarted(id: String, name: String, device: String) {}

        override suspend fun onStatus(status: String) {}

        override suspend fun onProgress(label: String, count: Int) {}

        override suspend fun onSteps(steps: List<FlowStep>) {}

        override suspend fun onLog(line: String) {}

        override fun isQuiet(): Boolean = false
    }

    private companion object

    /** Runs one verb and returns the status it reports. */
    private suspend fun runCommand(name: String, args: List<String>): Int = when (name) {
        "devices" -> {
            require(args.isEmpty()) { "Usage: wtfcode find-bugs devices" }
            reportStatus(DeviceLister.listDevices())
        }
        "setup" -> {
            require(args.isEmpty()) { "Usage: wtfcode find-bugs setup" }
            reportStatus(createDriver().setup())
        }
        "install" -> {
            require(args.size == 1) { "Usage: wtfcode find-bugs install <need>" }
            // Filled in by the install's progress callback.
            var elapsedMs = -1L
            reportStatus(
                createDriver().install(args[0]) {
                    // Negative durations are clamped to zero, so -1 only ever means no report
                    // came.
                    elapsedMs = it.inWholeMilliseconds.coerceAtLeast(0L)
                },
            )
        }
        "sign-in" -> {
            require(args.size == 3) { "Usage: wtfcode find-bugs sign-in <folder> <name> <url>" }
            val kept = app?.askSignIn(resolveFolder(args[0]), args[1], args[2]) ?: failAppNotOpen()
            reportStatus(kept)
        }
        "run" -> {
            // The `--check` option is taken out first and `--wait` second, so both may appear
            // anywhere among the arguments; only what remains counts as positional.
            val (check, rest) = takeOption(args, "--check")
            val (waitSeconds, positional) = takeWaitSeconds(rest)
            // Two or three positionals: folder, test, and an optional device. Anything beyond the
            // device is rejected rather than ignored.
            require(positional.size >= 2 && positional.size < 4) {
                "Usage: wtfcode find-bugs run <folder> <test> [<device>] [--check <line>[,<line>]] [--wait <seconds>]"
            }
            val folder = resolveFolder(positional[0])
            // A test named "-" is read from [input] as a draft. `readBoundedBytes` limits how much
            // is read.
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
            // One or more test files may follow the folder. This verb never targets a device, so
            // it passes null.
            runTest(folder, TestRef.Project(positional.drop(1)), null, waitSeconds, check)
        }
        "tests" -> {
            require(args.size == 1) { "Usage: wtfcode find-bugs tests <folder>" }
            val folder = resolveFolder(args[0])
            reportStatus(TestLister.list(folder, PlanReader(findBugsDirectory())))
        }
        "web" -> {
            require(args.size == 2) { "Usage: wtfcode find-bugs web <folder> <flow.yaml|->" }
            val folder = resolveFolder(args[0])
            val flow = readFlow(args[1])
            writeEvidence(runWithProbe { probe -> probe.web(folder, flow) })
        }
        "mobile" -> {
            require(args.size == 3) {
                "Usage: wtfcode find-bugs mobile <folder> <flow.yaml|-> <device>"
            }
            val folder = resolveFolder(args[0])
            val flow = readFlow(args[1])
            writeEvidence(runWithProbe { probe -> probe.run(folder, flow, args) })
        }
        "plan" -> {
            require(args.size == 2) {
                "Usage: wtfcode find-bugs plan <folder> <plan.json|->"
            }
            val folder = resolveFolder(args[0])
            val steps = readPlan(args[1])
            // The files under the Find Bugs directory are used when there is no app or the app
            // returns null.
            val hunt = app?.planHunt(folder, steps) ?: HuntBook(findBugsDirectory()).planHunt(folder, steps)
            writeHunt(hunt)
        }
        "skip" -> {
            require(args.size >= 3) { "Usage: wtfcode find-bugs skip <folder> <line> <why>" }
            val folder = resolveFolder(args[0])
            // Every word after the line is joined with single spaces, so the reason need not be
            // quoted. For example, `skip app 12 slow on login` gives "slow on login".
            val lines = args.drop(2).joinToString(" ")
            val hunt = app?.skipCheck(folder, args[1], lines)
                ?: HuntBook(findBugsDirectory()).skipCheck(folder, args[1], lines)
            writeHunt(hunt)
        }
        "hunt" -> {
            require(args.size == 1) { "Usage: wtfcode find-bugs hunt <folder>" }
            val folder = resolveFolder(args[0])
            val hunt = app?.currentHunt(folder) ?: HuntBook(findBugsDirectory()).currentHunt(folder)
            // A hunt with an empty id counts as no hunt, the same as null, and gives a 404.
            if (hunt != null && hunt.id.isNotEmpty()) {
                writeHunt(hunt)
            } else {
                throw HttpException(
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
            // Only the app honours `--wait`. The file fallback reads a finished run at once and
            // wraps it as `Done`. A run id with no saved run gives a 404.
            val answer = app?.fetchRunResult(folder, runId, waitSeconds)
                ?: RunAnswer.Done(
                    PlanReader(findBugsDirectory()).readRun(runId) ?: throw HttpException(
                        404,
                        "No run has the id $runId. A run stopped before its verdict is not kept: run the test again.",
                    ),
                )
            writeAnswer(folder, answer)
        }
        "runners" -> {
            require(args.size == 1) { "Usage: wtfcode find-bugs runners <folder>" }
            // Runners exist only in the running app. An absent app and a null reply from it both
            // end in `failAppNotOpen`.
            val app = app ?: failAppNotOpen()
            reportStatus(app.listRunners(resolveFolder(args[0])) ?: failAppNotOpen())
        }
        "start" -> {
            require(args.size == 2) {
                "Usage: wtfcode find-bugs start <folder> <runner|->"
            }
            val folder = resolveFolder(args[0])
            // With "-", the runner definition is read from [input] and no name is passed.
            // Otherwise only the name is passed.
            val runners = if (args[1] == "-") {
                app?.startRunner(folder, null, readRunner())
            } else {
                app?.startRunner(folder, args[1], null)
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
            reportStatus(factsReport(app?.listKnownFacts(folder) ?: createStore().listKnownFacts(folder)))
        }
        "forget" -> {
            require(args.size == 2) { "Usage: wtfcode find-bugs forget <folder> <key>" }
            val folder = resolveFolder(args[0])
            val forgotten = app?.forgetKnowledge(folder, args[1]) ?: createStore().forgetKnowledge(folder, args[1])
            reportStatus(mapOf("key" to args[1], "forgotten" to forgotten))
        }
        "requirements" -> {
            require(args.size == 1) {
                "Usage: wtfcode find-bugs requirements <folder>"
            }
            val folder = resolveFolder(args[0])
            reportStatus(
                app?.listRequirements(folder)
                    ?: RequirementsReader(findBugsDirectory()).listRequirements(folder),
            )
        }
        "origins" -> {
            require(args.isEmpty()) { "Usage: wtfcode find-bugs origins" }
            // With no app, the origins come from `LocalApps`.
            reportStatus(app?.listOrigins() ?: LocalApps.get())
        }
        "changes" -> {
            // Base and head are given together or not at all. Passing just one is rejected.
            require(args.size == 1 || args.size == 3) { "Usage: wtfcode find-bugs changes <folder> [<base> <head>]" }
            // The folder is taken with `Path.of` as given, not through `resolveFolder`.
            val folder = Path.of(args[0])
            val base = args.getOrNull(1)
            val head = args.getOrNull(2)
            reportStatus(ReviewChanges.collect(folder, base, head))
        }
        "guide" -> {
            require(args.size <= 1) { "Usage: wtfcode find-bugs guide [<page>]" }
            val rendered = when (val page = args.firstOrNull()) {
                null -> FindBugsGuide.overview(command)
                else -> FindBugsGuide.page(page, command) ?: FindBugsGuide.overview(command)
            }
            // The guide is printed directly rather than reported as a status, and always returns
            // 0.
            println(rendered)
            0
        }
        "issue" -> {
            require(args.size == 2) { "Usage: wtfcode find-bugs issue <folder> <report.json|->" }
            val folder = resolveFolder(args[0])
            val report = readIssueReport(args[1])
            reportStatus(
                value = app?.reportIssue(folder, report)
                    ?: run {
                        // The issue filer reads runs from the same directory it writes into.
                        val runs = PlanReader(findBugsDirectory())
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
            // Without an app answer, the facts are learned into the local store.
            reportStatus(factsReport(app?.learnFacts(folder, facts) ?: learnLocally(folder, facts)))
        }
        else -> throw IllegalArgumentException(
            "Unknown Find Bugs command: $name. Run wtfcode find-bugs --help.",
        )
    }
}
