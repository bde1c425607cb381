package app.routes

import com.altatix.findbugs.runner.AppRunner
import java.nio.file.Path

/** Loads the app runners for the project path. */
internal class AppRunnerLoader(
    private val tools: FindBugsTools,
    private val path: Path
) {
    /**
     * Each call queries the service's runner source again for this path.
     */
    suspend operator fun invoke(): List<AppRunner> = tools.service().runnerSource().listRunners(path)
}
