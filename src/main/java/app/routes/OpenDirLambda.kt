/*
 * Opens a directory in the UI only after checking that the requested path stays inside the project
 * directory.
 */
package app.routes

import com.altatix.client.request.EnvironmentProjectRequest
import java.nio.file.Path

class OpenDirLambda(private val appServer: AppServer) {
    suspend fun openDir(
        projectDir: Path,
        envProjReq: EnvironmentProjectRequest
    ) {
        val target = projectDir.resolve(envProjReq.dir).normalize()
        val base = projectDir.toAbsolutePath().normalize()
        // startsWith compares whole name elements, so "../x" or a sibling such as /proj2 fails for
        // base /proj, and require then throws IllegalArgumentException.
        require(target.toAbsolutePath().normalize().startsWith(base)) {
            "Directory must be inside the project directory"
        }
        appServer.uiRouter.openDirectory(target)
    }
}
