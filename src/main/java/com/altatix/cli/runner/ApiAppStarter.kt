package com.altatix.cli.runner

import app.routes.OutputMatcher
import app.routes.ProgressHandle
import app.routes.ProgressTracker
import app.routes.RunClient
import app.routes.RunUrlFinder
import app.routes.StatusException
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunSuggestionResponse
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finds the runner that serves the app for a path - one that is already
 * running, one that is saved, or a suggested one that gets written first -
 * starts it, and returns the address it answers at.
 */
class ApiAppStarter(
    private val runner: RunClient,
    private val files: suspend () -> List<String>,
    private val notifier: ProgressTracker,
) {
    private val urlFinder = RunUrlFinder(runner)

    /** Addresses found by [start], by run id. */
    private val urlByRunId = ConcurrentHashMap<String, String>()

    /**
     * The address of a runner already running at [path], or null. Reads only
     * runs that are already known; nothing is started.
     */
    fun runningUrlFor(path: Path): String? {
        // toRealPath fails when the path does not exist, so the path is then used as given. Either
        // way it is compared as a string with each run's root.
        val root = runCatching { path.toRealPath() }.getOrElse { path }.toString()
        val running = runner.runFlow().value.filter { it.state == "running" }
        val answerers = running.filter { it.root == root }
        // Forget runs that are no longer running, in any folder, so the map does not keep one
        // entry per run ever started.
        urlByRunId.keys.retainAll(running.map { it.id }.toSet())
        // An address found by start wins over the one the run reports.
        return answerers.firstNotNullOfOrNull { urlByRunId[it.id] }
            ?: answerers.firstNotNullOfOrNull { it.appUrl }
    }

    /**
     * What starting this path would do, without starting or writing anything.
     */
    suspend fun plan(path: Path, bodyText: String?): ApiAppPlan {
        runningUrlFor(path)?.let { return ApiAppPlan(url = it, runner = null, saved = true) }
        return when (val candidate = findCandidate(path, bodyText)) {
            // saved is true only for a running or saved runner. A suggestion would still need
            // to be written.
            null -> ApiAppPlan(url = null, runner = null, saved = false)
            is Candidate.Saved ->
                ApiAppPlan(url = null, runner = candidate.configuration.definition.name, saved = true)
            is Candidate.Suggested ->
                ApiAppPlan(url = null, runner = candidate.definition.name, saved = false)
        }
    }

    suspend fun start(path: Path, bodyText: String?): ApiAppStart {
        // Already running: use its address.
        runningUrlFor(path)?.let { return ApiAppStart(url = it, runner = null, started = false) }

        val configuration = findConfiguration(path, bodyText)
            ?: throw StatusException(
                404,
                "No runner in this folder serves an app address. Add one in the Run panel, or set the base URL.",
            )

        val name = configuration.definition.name
        val work =
            notifier.begin(
                Work(kind = "api-app", label = "Starting $name", hint = path.toString(), link = Link("run")),
            )
        try {
            val runs = runner.startConfiguration(configuration.id)
            val declared = configuration.definition.appUrl ?: runs.firstNotNullOfOrNull { it.appUrl }
            val url =
                withTimeoutOrNull(120_000L.milliseconds) {
                    urlFinder.waitForUrl(declared ?: "", runs.map { it.id }, matches = OutputMatcher::matches)
                }
            if (url == null) {
                work.fail("$name started, but nothing answered. Its output is in the Run panel.")
                throw StatusException(409, "$name started, but nothing answered within 2 minutes. Its output is in the Run panel.")
            }
            // Every run of this configuration maps to the found address, so a later runningUrlFor
            // prefers it over the run's own appUrl.
            runs.forEach { urlByRunId[it.id] = url }
            work.complete("$name answers at $url.")
            return ApiAppStart(url = url, runner = name, started = true)
        } catch (e: CancellationException) {
            work.cancel()
            throw e
        } catch (e: StatusException) {
            throw e
        } catch (e: Exception) {
            work.fail("$name could not start.")
            throw StatusException(409, "$name could not start. Its output is in the Run panel.")
        }
    }

    /**
     * The runner to start: a saved one if there is one, else the best
     * suggestion, which is written first.
     */
    private suspend fun findConfiguration(path: Path, bodyText: String?): RunConfigurationResponse? =
        when (val candidate = findCandidate(path, bodyText)) {
            null -> null
            is Candidate.Saved -> candidate.configuration
            is Candidate.Suggested -> runner.saveConfiguration(path, candidate.definition)
        }

    /** The same selection as [findConfiguration], stopped before anything is written. */
    private suspend fun findCandidate(path: Path, bodyText: String?): Candidate? {
        val saved =
            runner
                .listConfigurations(path)
                .filter { it.definition.launch.mode != "group" && it.definition.appUrl != null && matchesCwd(bodyText, it.definition.cwd) }
        saved.firstOrNull()?.let { return Candidate.Saved(it) }

        val best =
            runner
                .scanSuggestions(path, files())
                .filter { it.setup == null && it.definition.appUrl != null && matchesCwd(bodyText, it.definition.cwd) }
                .sortedWith(SuggestionOrder(bodyText))
                .firstOrNull()
                ?: return null
        return Candidate.Suggested(best.definition)
    }

    private sealed interface Candidate {
        data class Saved(val configuration: RunConfigurationResponse) : Candidate

        data class Suggested(val definition: RunConfigurationRequest) : Candidate
    }

    /**
     * Suggestions whose reason ends with " in " and [root] taken relative to
     * their cwd come first.
     */
    private class SuggestionOrder(private val root: String?) : Comparator<RunSuggestionResponse> {
        override fun compare(a: RunSuggestionResponse, b: RunSuggestionResponse): Int {
            fun inside(s: RunSuggestionResponse): Boolean {
                val relative = relativeTo(root, s.definition.cwd) ?: return false
                return s.reason.endsWith(" in $relative")
            }
            // Reversed so that true sorts before false. If a is inside and b is not,
            // false.compareTo(true) is -1, so a comes first. Ties keep the suggest order because
            // sortedWith is stable.
            return inside(b).compareTo(inside(a))
        }
    }

    private companion object {
        fun normalizeCwd(cwd: String): String {
            // Examples: "/api/" gives "api", "./api" gives "api", and "." or "./" gives "", which
            // is treated as the root.
            val trimmed = cwd.trim('/').removePrefix("./")
            return if (trimmed == ".") "" else trimmed
        }

        /**
         * Whether [bodyText] lies under [cwd]. True when [bodyText] is null or
         * [cwd] is the root.
         */
        fun matchesCwd(bodyText: String?, cwd: String): Boolean {
            if (bodyText == null) return true
            val here = normalizeCwd(cwd)
            if (here.isEmpty()) return true
            // The trailing slash keeps cwd "api" from matching "apiv2/x". Only text strictly under
            // the folder counts, so "api" alone does not match.
            return bodyText.startsWith("$here/")
        }

        /**
         * [root] with the [cwd] folder prefix removed; null when there is no
         * [root].
         */
        fun relativeTo(root: String?, cwd: String): String? {
            if (root == null) return null
            val here = normalizeCwd(cwd)
            // Example: root "api/src/x" with cwd "api" gives "src/x". A root outside cwd comes
            // back unchanged.
            return root.removePrefix(if (here.isEmpty()) "" else "$here/")
        }
    }
}
