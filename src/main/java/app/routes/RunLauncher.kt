package app.routes

import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Starts the project's runner when nothing answers at an address yet, and waits until the address
 * answers.
 *
 * With a run configuration, that configuration is started through the [RunClient] (or an active run
 * of it is reused). Without one, the [ProbeClient] starts the app, if there is one.
 */
internal class RunLauncher(
    private val runService: RunClient,
    private val probeClient: ProbeClient? = null,
    private val answers: suspend (String) -> Boolean = OutputMatcher::isReachable,
    private val timeoutMillis: Long = 120_000L,
) : RunStarter {

    companion object {
        /** Run states of a launch that is still in progress. */
        private val activeStates = setOf("starting", "running")

        /** Run states of a run that has ended. */
        private val finishedStates = setOf("exited", "failed", "stopped", "launch_failed")
    }

    /**
     * Returns null when the address already answers and nothing was started. Otherwise it returns
     * the name of the runner it waited on.
     */
    override suspend fun startRun(
        projectPath: String,
        address: String,
        runConfigId: String?,
    ): String? {
        // Something already answers. Nothing to start.
        if (answers(address)) return null

        // Without a run configuration the probe client starts the app instead.
        val runConfigId = runConfigId
            ?: return resolveRunnerName(projectPath, address)

        // Look up the chosen runner among the project's run configurations.
        val run = runService.runConfigurations(Path.of(projectPath))
            .firstOrNull { it.id == runConfigId }
            ?: throw RunException(
                409,
                "The runner this test starts is gone from the Run panel. Choose another, or start the app yourself.",
            )
        val runnerName = run.definition.name

        // A launch of this runner already in flight is observed rather than started again.
        // One that has ended is no longer active, so the runner is started anew.
        val active = runService.runs().value
            .filter { it.configurationId == runConfigId && it.state in activeStates }
        // Every active launch of this configuration is watched, so the address may answer from any
        // of them.
        val running = if (active.isNotEmpty()) {
            active
        } else {
            try {
                runService.start(runConfigId)
            } catch (error: Throwable) {
                throw RunException(409, "$runnerName could not start: ${error.message}")
            }
        }

        // Wait for the address to answer, at most `timeoutMillis`.
        val launched = withTimeoutOrNull(timeoutMillis.milliseconds) {
            // A false verdict (all runs ended, nothing answering) and a timeout both end in the
            // 504 below.
            awaitStart(address, running.map { it.id })
        } ?: false
        if (!launched) {
            throw RunException(
                504,
                "Started $runnerName, but nothing answered at $address. Its output is in the Run panel.",
            )
        }
        return runnerName
    }

    /**
     * Starts the app through the probe client and returns the name of the runner it reported, or a
     * generic name when none was reported.
     */
    private suspend fun resolveRunnerName(projectPath: String, address: String): String {
        val probe = probeClient
            ?: throw RunException(
                409,
                "Nothing answers at $address. Choose the runner that starts the app in Set up, " +
                    "or start it from the Run panel.",
            )
        // The runner's name is taken from its "Starting ..." output line.
        var runnerName: String? = null
        try {
            // If the probe reports several "Starting " lines, the last one names the runner.
            val answered = probe.start(address, Path.of(projectPath)) { line ->
                if (line.startsWith("Starting ")) runnerName = line.removePrefix("Starting ")
            }
            if (answered == null) {
                throw RunException(
                    409,
                    "Nothing answers at $address. Choose the runner that starts the app in Set " +
                        "up, or start it from the Run panel.",
                )
            }
        } catch (error: ProbeException) {
            throw RunException(409, error.message)
        }
        // Used when the probe gave no "Starting " line.
        return runnerName ?: "the app's runner"
    }

    /**
     * Checks the address each time one of the given runs produces output. Completes with `true` once
     * the address answers, or with a final check once all of the runs have ended.
     */
    private suspend fun awaitStart(
        address: String,
        ids: List<String>,
    ): Boolean = coroutineScope {
        val verdict = CompletableDeferred<Boolean>()

        val probes = ids.map { id ->
            launch {
                runService.output(id).collect {
                    // Only the first completion counts, so later lines that also find the address
                    // answering change nothing.
                    if (answers(address)) verdict.complete(true)
                }
            }
        }

        val finished = launch {
            runService.runs().first { states ->
                ids.all { id ->
                    val state = states.firstOrNull { it.id == id } ?: return@first false
                    state.state in finishedStates
                }
            }
            // When every run has ended, one last check decides. If an output line already
            // completed the verdict, this completion is ignored.
            verdict.complete(answers(address))
        }

        // Probe first in case the output already ended and the server was already up.
        if (answers(address)) verdict.complete(true)

        // The scope waits for its children, so the output collectors and the end watcher must be
        // cancelled here. Otherwise the call never returns while a run keeps producing output.
        val answered = verdict.await()
        probes.forEach { it.cancel() }
        finished.cancel()
        answered
    }
}
