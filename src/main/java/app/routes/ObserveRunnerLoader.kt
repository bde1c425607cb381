/*
 * Converts each run configuration from a freshly obtained RunnerSource into an ObserveRunner
 * record for the chat layer. The runs list is read once per call, and each configuration's state
 * is taken from the latest-started matching run.
 */
package app.routes

import com.altatix.observability.chat.ObserveRunner
import java.nio.file.Path

/**
 * Adapts the local launcher's run configurations to the chat runner contract.
 */
class ObserveRunnerLoader(private val sourceProvider: () -> RunnerSource) : ObserveRunnerSource {
  override suspend fun loadObserveRunners(sourcePath: Path?): List<ObserveRunner> {
    val source = sourceProvider()
    // Read once so every configuration's state is computed against the same snapshot of runs.
    val runs = source.runs().value
    return source.runConfigurations(sourcePath)
        .map { configuration ->
          val launch = configuration.definition.launch
          ObserveRunner(
              id = configuration.id,
              name = configuration.definition.name,
              runtimeId = configuration.definition.toolchain,
              command = if (launch.mode == "group") "several runners together"
              else (listOfNotNull(launch.executable, launch.command) + launch.args).joinToString(" "),
              // State of the most recently started run of this configuration.
              state = runs.filter { it.configurationId == configuration.id }.maxByOrNull { it.startedAt }?.state ?: "never",
              managedGroup = launch.mode == "group",
              settings = configuration.definition.env.filterKeys { it in ObserveRunner.SETTINGS },
          )
        }
  }
}
