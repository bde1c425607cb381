/*
 * Maps process id to run name for runs of this project's configurations that have not ended yet.
 */
package app.routes

import java.nio.file.Path

class RunPidMapLambda(private val appServer: AppServer) {
    suspend operator fun invoke(projectDir: Path): Map<Long, String> {
        // Runs without a pid are dropped, and if two runs share a pid, toMap keeps the later run's
        // name.
        val configurationIds = appServer.runRegistry.fetchConfigurations(projectDir).map { it.id }.toSet()
        return appServer.runRegistry.runs().value
            .filter { it.endedAt == null && it.configurationId in configurationIds }
            .mapNotNull { run -> run.pid?.let { it to run.name } }
            .toMap()
    }
}
