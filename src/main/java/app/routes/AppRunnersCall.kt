package app.routes

import com.altatix.findbugs.runner.AppRunner
import java.nio.file.Path

/** Lists the app runners for the given path. */
class AppRunnersCall(private val tools: FindBugsTools, private val path: Path) {
    /**
     * No null fallback here, unlike requirementSource; failures reach the caller.
     */
    suspend fun listAppRunners(): List<AppRunner> = tools.runner.runnerFinder().listRunners(path)
}
