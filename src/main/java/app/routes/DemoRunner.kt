package app.routes

import com.altatix.client.request.DemoNeed
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.demo.needs.NeedRun
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

class DemoRunner(private val runClient: RunClient) : DemoRunner2 {

    companion object {
        // Run states that will not change again; once a run is in one of
        // these, the readiness probe gets its final chance.
        private val terminalStates = setOf("exited", "failed", "stopped", "launch_failed")
    }

    override suspend fun awaitNeed(need: DemoNeed, path: Path, probe: suspend () -> Boolean): NeedRun {
        val request = RunConfigurationRequest(
            name = need.name,
            command = RunLaunch(
                "shell",
                executable = "/bin/sh",
                argumentsJson = need.command,
            ),
            cwd = need.cwd.ifBlank { "." },
            readyUrl = need.ready.takeIf { it.startsWith("http") },
        )

        // Matching on name and the defaulted cwd means a rerun updates its configuration instead
        // of adding another.
        val existing = runClient.runConfigurations(path)
            .firstOrNull { it.definition.name == need.name && it.definition.cwd == request.cwd }
        val upsert = runCatching {
            if (existing == null) runClient.saveRunConfiguration(path, request)
            else runClient.saveRunConfiguration(path, request, existing.id)
        }
        val config = upsert.getOrElse {
            return NeedRun(null, ready = false, detail = "${need.name} could not be set up to run: ${it.message}")
        }

        val started = runCatching { runClient.startRun(config.id).id }
        val id = started.getOrElse {
            return NeedRun(null, ready = false, detail = "${need.name} could not start: ${it.message}")
        }

        // 180_000 ms is the 3 minutes quoted below. Null means the time ran out before either
        // signal settled the wait.
        val settled = withTimeoutOrNull(180_000L) { awaitSignalInScope(id, probe) }
        return when (settled) {
            true -> NeedRun(id, ready = true)
            false -> NeedRun(
                id, ready = false,
                detail = "${need.name} stopped before it answered at ${need.ready}. " +
                    "Its output is in the Run panel.",
            )
            null -> NeedRun(
                id, ready = false,
                detail = "${need.name} is running but nothing answered at ${need.ready} within 3 minutes. " +
                    "Its output is in the Run panel.",
            )
        }
    }

    /**
     * Wait for the desired state:
     *   1. Output stream — probe on every output update; a successful probe
     *      settles the wait with true.
     *   2. Run status — once the run reaches a terminal state, probe a last
     *      time and settle the wait with that result.
     * The probe is also tried once right away.
     */
    private suspend fun awaitSignalInScope(id: String, probe: suspend () -> Boolean): Boolean = coroutineScope {
        // Only the first complete() takes effect, so a later false from the final probe cannot
        // override an earlier true.
        val desired = CompletableDeferred<Boolean>()

        val streaming = launch {
            runClient.runOutput(id).collect {
                if (probe()) desired.complete(true)
            }
        }
        val polling = launch {
            runClient.runs()
                .first { runs -> runs.firstOrNull { it.id == id }?.state in terminalStates }
            // This is the only place false can come from: the run ended and the last probe failed.
            desired.complete(probe())
        }

        // Covers a need that already answers before any output arrives.
        if (probe()) desired.complete(true)

        val outcome = desired.await()
        // coroutineScope waits for its children, and the output collection may never end on its
        // own, so both jobs are cancelled or this call would not return.
        streaming.cancel()
        polling.cancel()
        outcome
    }
}
