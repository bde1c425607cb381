package app.routes

import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.response.RunResponse
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Starts a run configuration as a child process in its folder; the output goes to `<run id>.log` in [logs]. */
class EnvironmentRunner(private val logs: Path) {
    suspend fun runEnvironment(folder: Path, files: List<String>, request: EnvironmentRunRequest): RunResponse {
        val run = request.definition
        val program = run.launch.executable ?: run.launch.command ?: throw RunException(400, "Say which program ${run.name} runs.")
        val dir = folder.resolve(request.project.dir.ifEmpty { BazelService.projectPath(request.project.id) }).resolve(run.cwd).normalize()
        val id = UUID.randomUUID().toString()
        val process = try {
            runInterruptible(Dispatchers.IO) {
                ProcessBuilder(listOf(program) + run.launch.args).directory(dir.toFile()).redirectErrorStream(true)
                    .redirectOutput(Files.createDirectories(logs).resolve("$id.log").toFile())
                    .apply { environment().putAll(run.env) }.start()
            }
        } catch (e: IOException) {
            throw RunException(400, "$program could not start: ${e.message}")
        }
        return RunResponse(id, run.name, run.name, folder.toString(), "running", System.currentTimeMillis(), pid = process.pid(), appUrl = run.appUrl)
    }
}
