/*
 * Returns every run configuration the registry lists for projectPath, with no filtering.
 */
package app.routes

import com.altatix.client.response.RunConfigurationResponse
import java.nio.file.Path

suspend fun AppServer.loadRunConfigs(projectPath: Path): List<RunConfigurationResponse> {
    return runRegistry.listConfigurations(projectPath)
}
