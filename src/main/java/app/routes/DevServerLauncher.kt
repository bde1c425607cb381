/*
 * Starts a project's dev server and waits until it answers, so a caller can work against the
 * running app. ensureAppRunning takes the port from the address, finds the folder whose serve
 * script uses that port, then picks or saves a matching runner. startNamedRunner instead looks a
 * runner up by id or name. Both start the runner through the RunRepository and wait up to two
 * minutes for RunUrlFinder to report an answering address. On success the caller gets that address
 * and a function that stops the runs. On timeout or failure the runs are stopped here before the
 * error is thrown.
 */
package app.routes

import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class DevServerLauncher(
    private val client: RunRepository,
    private val scriptNamesProvider: suspend () -> List<String>,
    private val commandProvider: suspend (String) -> String?
) : ProbeClient {

    private val suggestions = RunUrlFinder(client)

    override suspend fun ensureAppRunning(
        url: String,
        folder: Path,
        onStatus: (String) -> Unit
    ): ProbeResult {
        val port = runCatching { URI(url).port }.getOrDefault(-1)
        if (port <= 0) {
            throw ProbeException(
                "$url names no port, so the app that serves it cannot be found. Use an address such as http://localhost:5173."
            )
        }

        onStatus("Looking for the app on :$port")
        // The value found is a folder rather than a URL, and findRunnerFor compares it with a
        // runner's working directory.
        val serveUrl = findServingRunners(port)
            ?: throw ProbeException(
                "Nothing answers at $url, and no app in this folder is set to serve :$port. " +
                    "Start it from the Run panel, or change the address."
            )

        // An empty folder stands for the project root, because isSameFolder reduces a cwd of "."
        // or "/" to the empty string.
        val runner = findRunnerFor(folder, serveUrl) ?: throw ProbeException(
            "The app in ${serveUrl.ifEmpty { "this folder" }} serves :$port, but there is no runner for it. " +
                "Add one in the Run panel (its dev command), then record again."
        )
        val name = runner.definition.name

        onStatus("Starting $name")
        val runs = runCatching { client.start(runner.id) }.getOrElse {
            throw ProbeException("$name could not start: ${it.message}")
        }

        // Every run is stopped in turn and stop errors are swallowed, so one failed stop does not
        // leave the others running. ensureActive rethrows only when this coroutine itself is
        // cancelled.
        suspend fun stopRun() {
            for (run in runs) {
                try {
                    client.stop(run.id)
                } catch (e: CancellationException) {
                    coroutineContext.ensureActive()
                } catch (_: Throwable) {
                }
            }
        }

        // A timeout yields null and leads to the stop-and-throw below, while any other exception
        // is handled by the catch.
        val seen = try {
            withTimeoutOrNull(120_000L.toDuration(DurationUnit.MILLISECONDS)) {
                suggestions.waitForUrl(url, runs.map { it.id }) { OutputMatcher.isAnswering(it) }
            }
        } catch (e: Throwable) {
            // A wait that fails or is cancelled stops the runs too, so they do not keep running.
            withContext(NonCancellable) { stopRun() }
            throw e
        }
        if (seen != null) {
            onStatus("The app answers at $seen")
            // The caller now owns the runs and must call the returned function to stop them.
            return ProbeResult(seen, ::stopRun)
        }

        stopRun()
        throw ProbeException(
            "Started $name, but nothing answered at $url within 2 minutes. " +
                "Its output is in the Run panel."
        )
    }

    override suspend fun startNamedRunner(
        runnerName: String,
        appUrl: String,
        folder: Path,
        onStatus: (String) -> Unit
    ): ProbeResult {
        val saved = client.listConfigurations(folder)
        // Lookup order is exact id, then name ignoring case, then a suggested configuration with
        // that name. A suggestion is saved first so that it has an id that can be started.
        val runner = saved.firstOrNull { it.id == runnerName }
            ?: saved.firstOrNull { it.definition.name.equals(runnerName, ignoreCase = true) }
            ?: client.suggestConfigurations(folder, scriptNamesProvider())
                .firstOrNull { it.definition.name.equals(runnerName, ignoreCase = true) }
                ?.let { suggestion ->
                    try {
                        client.save(folder, suggestion.definition)
                    } catch (e: Throwable) {
                        throw ProbeException("$runnerName could not be saved to the Run panel: ${e.message}")
                    }
                }
            ?: throw ProbeException(
                "There is no runner \"$runnerName\" in this folder any more. " +
                    "Pick another, or add it in the Run panel."
            )
        val name = runner.definition.name
        onStatus("Starting $name")
        val runs = runCatching { client.start(runner.id) }.getOrElse {
            throw ProbeException("$name could not start: ${it.message}")
        }
        // Unlike the stop function in ensureAppRunning, this one swallows every failure,
        // cancellation included.
        suspend fun stopRun() {
            for (run in runs) {
                try { client.stop(run.id) } catch (_: Throwable) {}
            }
        }
        // The runner's own app URL comes first; the requested address is passed as well.
        val seen = try {
            // The runner's own appUrl is preferred when set, and the readiness test checks for
            // announced addresses rather than the plain answering test.
            withTimeoutOrNull(120_000L.toDuration(DurationUnit.MILLISECONDS)) {
                suggestions.waitForUrl(
                    preferred = runner.definition.appUrl ?: appUrl,
                    runIds = runs.map { it.id },
                    announcedPorts = listOf(appUrl)
                ) { OutputMatcher.isAnsweringAnnounced(it) }
            }
        } catch (e: Throwable) {
            withContext(NonCancellable) { stopRun() }
            throw e
        }
        if (seen != null) {
            onStatus("The app answers at $seen")
            return ProbeResult(seen, ::stopRun)
        }
        stopRun()
        throw ProbeException(
            "Started $name, but nothing it printed answered within 2 minutes. " +
                "Its output is in the Run panel."
        )
    }

    /** The folder of the app set to serve [port], or null if no app here serves it. */
    private suspend fun findServingRunners(port: Int): String? {
        // Only scripts accepted by ServeScriptMatcher are considered, and scripts for which no
        // command is found are dropped.
        val serveScripts = scriptNamesProvider().filter { ServeScriptMatcher.isServeScript(it) }
        val candidates = serveScripts.mapNotNull { name -> commandProvider(name)?.let { name to it } }
        return ServeScriptMatcher.folderServing(port, candidates)
    }

    private suspend fun findRunnerFor(folder: Path, appUrl: String): RunConfigurationResponse? {
        val saved = client.listConfigurations(folder)
        // The first saved, non-group configuration whose cwd matches the folder and whose name and
        // command read as a dev server wins, without creating anything new.
        saved.firstOrNull { config ->
            config.definition.launch.mode != "group" &&
                config.definition.cwd.isSameFolder(appUrl) &&
                isDevServerCommand(config.definition.name, describeLaunch(config))
        }?.let { return it }

        val suggestions = client.suggestConfigurations(folder, scriptNamesProvider())
        val candidates = suggestions.filter { suggestion ->
            suggestion.definition.cwd.isSameFolder(appUrl) &&
                isDevServerCommand(suggestion.definition.name, suggestion.definition.launch.joinLaunch())
        }
        // maxByOrNull keeps the first of equal scores and returns null when no suggestion matched
        // the folder.
        val best = candidates.maxByOrNull { suggestion ->
            val text = TextNormalizer.toWords("${suggestion.definition.name} ${suggestion.definition.launch.joinLaunch()}")
            if (servePattern.containsMatchIn(text)) 1 else 0
        } ?: return null
        // The suggestion is saved so it gets an id that can be started. A failed save returns
        // null, which the caller reports as "no runner". A cancellation rethrows only if this
        // coroutine is cancelled.
        return try {
            client.save(folder, best.definition)
        } catch (e: CancellationException) {
            coroutineContext.ensureActive()
            null
        } catch (_: Throwable) {
            null
        }
    }

    companion object {
        /**
         * Both patterns match whole words and ignore case, so "serve" matches but "server" does
         * not.
         */
        private val servePattern = Regex(
            "\\b(dev|start|serve|run|bootRun|preview)\\b",
            RegexOption.IGNORE_CASE
        )
        private val nonServePattern = Regex(
            "\\b(test|tests|lint|build|check|typecheck|format|e2e)\\b",
            RegexOption.IGNORE_CASE
        )

        /**
         * Exclusion wins, so a text containing both "run" and "build" is rejected, while one with
         * "dev" and none of the excluded words is accepted.
         */
        private fun isDevServerCommand(name: String, command: String): Boolean {
            val text = TextNormalizer.toWords("$name $command")
            return !nonServePattern.containsMatchIn(text) && servePattern.containsMatchIn(text)
        }

        /**
         * Slashes at both ends are trimmed, then a leading "./" is removed. For example "./web/"
         * becomes "web", and "." becomes the empty string before the exact comparison.
         */
        private fun String.isSameFolder(url: String): Boolean =
            this.trim('/').removePrefix("./").let { if (it == ".") "" else it } == url
    }

    private fun describeLaunch(response: RunConfigurationResponse): String =
        response.definition.launch.joinLaunch()

    /**
     * The executable and command, with nulls dropped, come before the args, all joined by spaces.
     * An executable "npm" with args [run, dev] gives "npm run dev".
     */
    private fun RunLaunch.joinLaunch(): String =
        listOfNotNull(executable, command).plus(args).joinToString(" ")
}
