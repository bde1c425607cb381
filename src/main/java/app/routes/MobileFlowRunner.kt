package app.routes

import com.altatix.findbugs.run.RunEvidence
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs a mobile flow through the same Maestro session as find-bugs, its run kept in find-bugs'
 * run store under [findBugsDir]: device flows go to Maestro, web flows to headless Chromium.
 */
class MobileFlowRunner(private val findBugsDir: Path, private val maestro: MaestroConfig) {
    suspend fun run(root: Path, flow: String, device: String?): RunEvidence {
        // A name of a file in the folder is that flow; any other text is a draft's YAML.
        val isFile = runInterruptible(Dispatchers.IO) { runCatching { Files.isRegularFile(root.resolve(flow)) }.getOrDefault(false) }
        val config = RunConfig()
        return try {
            MaestroSession(config, findBugsDir, maestro.resolve()).runFlow(root, if (isFile) MaestroFlow.File(flow) else MaestroFlow.Draft(flow), device)
        } finally {
            config.stop()
        }
    }
}
