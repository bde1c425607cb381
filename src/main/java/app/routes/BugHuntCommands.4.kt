package app.routes

import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.engine.ProjectEngine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.step.FlowStep
import java.io.InputStream
import java.nio.file.Path

class BugHuntCommands internal constructor(private val input: InputStream) {

    private companion object


    /**
     * Splits a comma list, trims, drops blanks and keeps the first of each repeat, so " a, ,b,a"
     * gives [a, b]. Null or blank input gives an empty list without error.
     */
    private fun parseCheckNames(raw: String?, hunt: Hunt? = null): List<String> {
        val trimmed = raw.orEmpty()
            .split(",")
            .asSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
        // With no hunt every name is a stray, so any named check fails with 404.
        val strays = trimmed.filter { hunt?.check(it) == null }
        if (strays.isNotEmpty()) {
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
        val store = HuntStore(findBugsDirectory())
        val hunt = store.load(project)
        // The first named check that the plan knows decides the level; otherwise the engine's own.
        val level = checks.firstNotNullOfOrNull { hunt?.check(it)?.level }
            ?: (evidence.engine ?: Engine.MAESTRO).level
        // The run id is kept only when that run can still be read back.
        val runId = evidence.id?.let { id ->
            if (PlanReader(findBugsDirectory()).readRun(id) != null) id else null
        }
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
        store.append(project, entry)
    }

    /** Runs one test of the project, stopping its tests if the JVM exits before it ends. */
    private suspend fun runTest(project: Path, ref: TestRef): RunEvidence {
        val runner = TestRunner()
        val runtime = Runtime.getRuntime()
        // The hook stops the tests if the JVM exits while a test is still running.
        val hook = Thread({ stopTests(runner) }, "find-bugs-stop-tests")
        runtime.addShutdownHook(hook)
        try {
            try {
                val engine = ProjectEngine(runner, PlanReader(findBugsDirectory()), findBugsDirectory())
                return engine.run(project, ref, null, NoOpSink)
            } finally {
                // The runner stops on every exit path, before the hook is removed.
                runner.stop()
            }
        } finally {
            // removeShutdownHook throws IllegalStateException once shutdown has begun, so that
            // failure is ignored.
            runCatching { runtime.removeShutdownHook(hook) }
        }
    }


    /**
     * Discards every run event and reports itself as not active.
     */
    private object NoOpSink : RunSink {
        override suspend fun onStarted(name: String, target: String, detail: String) {}
        override suspend fun onLog(message: String) {}
        override suspend fun onProgress(message: String, percent: Int) {}
        override suspend fun onSteps(steps: List<FlowStep>) {}
        override suspend fun onOutput(line: String) {}
        override fun isActive(): Boolean = false
    }

}
