package app.routes

import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.response.RunResponse
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Starts a project's run configuration as a child process of the server, in the configuration's
 * folder, and answers its first state. The program's output goes to `<id>.log` in [logs].
 */
class EnvironmentRunner(private val logs: Path) {
    suspend fun runEnvironment(folder: Path, files: List<String>, request: EnvironmentRunRequest): RunResponse {
        val definition = request.definition
        val program = definition.launch.executable ?: definition.launch.command
            ?: throw RunException(400, "Say which program ${definition.name} runs.")
        val project = request.project.dir.ifEmpty { BazelService.projectPath(request.project.id) }
        val id = UUID.randomUUID().toString()
        val process = try {
            runInterruptible(Dispatchers.IO) {
                Files.createDirectories(logs)
                ProcessBuilder(listOf(program) + definition.launch.args)
                    .directory(folder.resolve(project).resolve(definition.cwd).normalize().toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(logs.resolve("$id.log").toFile())
                    .apply { environment().putAll(definition.env) }
                    .start()
            }
        } catch (e: IOException) {
            throw RunException(400, "$program could not start: ${e.message}")
        }
        return RunResponse(id, definition.name, definition.name, folder.toString(), "running", System.currentTimeMillis(), pid = process.pid(), appUrl = definition.appUrl)
    }
}
