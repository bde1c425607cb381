package app.routes

import com.altatix.cli.findbugs.RunAnswer
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.step.FlowStep
import com.altatix.mobilepilot.MaestroFlow
import java.io.InputStream
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class BugHuntCommands(
    private val input: InputStream,
    private val app: FindBugsClient? = null,
) {

    companion object

    /** Runs [target] through [app] when it answers, otherwise locally against the recorded hunt. */
    private suspend fun runTest(
        workspace: Path,
        target: TestRef,
        pack: String?,
        timeout: Long,
        hunt: String?,
    ): Int {
        // A null result, whether from no client or from streamRun itself, falls through to the
        // local run below.
        val streamed = app?.streamRun(workspace, target, pack, timeout, hunt)
        if (streamed != null) return reportRunAnswer(workspace, streamed)

        val store = HuntStore(findBugsDirectory())
        val recorded = store.load(workspace)
        val huntChecks = parseCheckNames(hunt, recorded)
        var evidence = when (target) {
            is TestRef.Project -> runTests(workspace, target)
            is TestRef.Saved -> when {
                // Flow paths are checked before test paths. Anything matching neither runs as
                // ordinary tests.
                TestRef.isFlow(target.path) -> runChecks(workspace, MaestroFlow.File(target.path))
                TestRef.isTest(target.path) -> runWithShutdownHook { transport ->
                    ProbeStep(workspace, target, pack, transport)
                }

                else -> runTests(workspace, target)
            }

            is TestRef.Draft -> {
                val draft = MaestroFlow.Draft(target.source)
                if (draft.hasSpecHeader()) runChecks(workspace, draft)
                else runWithShutdownHook { transport ->
                    ProbeDraft(workspace, draft, pack, transport)
                }
            }
        }
        // Names given in hunt take precedence; only when none are given are ids taken from the
        // recorded hunt for this flow. Project targets also pass their files, and other targets
        // pass none.
        val checkIds = huntChecks.ifEmpty {
            recorded?.linesFor(evidence.flow, (target as? TestRef.Project)?.files.orEmpty())
                .orEmpty().map { it.id }
        }
        // Only the first id becomes the evidence's checkId. With no ids at all, nothing is written
        // through PlanReader.
        val headline = checkIds.firstOrNull()
        if (headline != null) {
            evidence = evidence.copy(checkId = headline)
            PlanReader(findBugsDirectory()).record(evidence)
        }
        // Check ids are read again from the evidence as it now stands.
        val lineIds = huntChecks.ifEmpty {
            recorded?.linesFor(evidence.flow, (target as? TestRef.Project)?.files.orEmpty())
                .orEmpty().map { it.id }
        }
        // runInterruptible lets cancelling the coroutine interrupt this blocking lookup on the IO
        // dispatcher.
        val source = runInterruptible(Dispatchers.IO) { locateRef(workspace, target) }
        recordRun(workspace, evidence, lineIds, source)
        return reportRunAnswer(workspace, RunAnswer.Done(evidence))
    }

    /** Listener that ignores every run event. */
    private object NoOpSink : RunListener {
        override fun isQuiet() = false
        override suspend fun onStep(number: String, glyph: String, label: String) {}
        override suspend fun onNote(text: String) {}
        override suspend fun onProgress(label: String?, step: Int) {}
        override suspend fun onSteps(steps: List<FlowStep>) {}
        override suspend fun onDone(message: String) {}
    }
}
