/*
 * Builds the demo runner list for a project path by merging saved run configurations with scanned
 * suggestions. Both sources pass the isServerRunnable filter. A suggestion is dropped when a saved
 * configuration already uses its name, ignoring case. Saved entries take their state and URL from
 * their latest matching run.
 */
package app.routes

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.DemoRunner
import com.altatix.client.response.RunResponse
import java.nio.file.Path

internal class RunSuggestionService(
    private val clientProvider: () -> RunClient,
    private val runsLoader: suspend () -> List<String>,
) {
    private class DemoRunnerEntry(
        val demoRunner: DemoRunner,
    )

    suspend fun findDemoRunners(path: Path): List<DemoRunner> =
        buildRunEntries(path)
            .map { it.demoRunner }

    // Saved configurations come first, followed by suggestions whose names are not saved yet.
    private suspend fun buildRunEntries(path: Path): List<DemoRunnerEntry> {
        val savedConfigs = client.listConfigurations(path)
            .filter { isServerRunnable(it.definition) }
        // Lowercased so that a suggestion named "Dev" is dropped when "dev" is already saved.
        val savedNames = savedConfigs
            .map { it.definition.name.lowercase() }
            .toSet()
        // distinctBy keeps only the first of several suggestions whose names differ just by case.
        val suggestions = client.scanSuggestions(path, runsLoader())
            .map { it.definition }
            .filter { isServerRunnable(it) && it.name.lowercase() !in savedNames }
            .distinctBy { it.name.lowercase() }

        return savedConfigs.map { runnerConfig ->
            DemoRunnerEntry(
                demoRunner = runnerConfig.definition.toDemoRunner(
                    isSaved = true,
                    latestRun = runnerConfig.id?.let { id ->
                        client.runFlow().value
                            .filter { it.configurationId == id }
                            .maxByOrNull { it.startedAt }
                    }
                ),
            )
        } + suggestions.map { suggestion ->
            DemoRunnerEntry(
                demoRunner = suggestion.toDemoRunner(isSaved = false, latestRun = null),
            )
        }
    }

    /**
     * State falls back to "never". The run's appUrl wins over the configuration's, and the list is
     * empty when both are null.
     */
    private fun RunConfigurationRequest.toDemoRunner(
        isSaved: Boolean,
        latestRun: RunResponse?,
    ): DemoRunner =
        DemoRunner(
            name = name,
            command = if (launch.mode == "group") {
                "several runners together"
            } else {
                launch.describeLaunch()
            },
            cwd = cwd,
            isSaved = isSaved,
            state = latestRun?.state ?: "never",
            appUrls = listOfNotNull(latestRun?.appUrl ?: appUrl),
        )

    /**
     * Calls clientProvider again on every access, including once per saved configuration.
     */
    private val client: RunClient
        get() = clientProvider()

    // Groups always qualify; otherwise server-like commands or ones with an app URL, unless they look like test/build tasks.
    private fun isServerRunnable(request: RunConfigurationRequest): Boolean {
        if (request.launch.mode == "group") return true
        // Name and launch text are matched together. Any exclude word rejects the runner, even if
        // it has an app URL.
        val signal = TextNormalizer.toWords("${request.name} ${request.launch.describeLaunch()}")
        return !excludePattern.containsMatchIn(signal) &&
            (startPattern.containsMatchIn(signal) || request.appUrl != null)
    }

    private fun RunLaunch.describeLaunch(): String =
        listOfNotNull(executable, command)
            .plus(args)
            .joinToString(" ")

    private companion object {
        // Word boundaries mean "npm run dev" matches, while "started" does not match "start".
        private val startPattern = Regex(
            """\b(dev|start|serve|run|bootRun|preview|up|compose|server|api)\b""",
            RegexOption.IGNORE_CASE,
        )
        private val excludePattern = Regex(
            """\b(test|tests|lint|build|check|typecheck|format|e2e|down)\b""",
            RegexOption.IGNORE_CASE,
        )
    }
}
