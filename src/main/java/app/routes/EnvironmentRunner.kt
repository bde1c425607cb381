package app.routes

import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.response.RunResponse
import java.nio.file.Path

/**
 * Starts a project's run configuration through the runner ([runs]), the one supervisor of the
 * processes this server starts: the run is listed, streamed and stopped with the others. Its folder
 * is the project's, and a later run of the same project and name replaces an earlier one.
 */
class EnvironmentRunner(private val runs: RunClient) {
    suspend fun runEnvironment(folder: Path, files: List<String>, request: EnvironmentRunRequest): RunResponse {
        val run = request.definition
        if (run.launch.executable == null && run.launch.command == null) throw RunException(400, "Say which program ${run.name} runs.")
        val dir = request.project.dir.ifEmpty { BazelService.projectPath(request.project.id) }
        val cwd = Path.of(dir).resolve(run.cwd).normalize().toString().ifEmpty { "." }
        return runs.saveUnsavedRun(folder, "environment:${request.project.id}:${run.name}", run.copy(cwd = cwd))
    }
}
