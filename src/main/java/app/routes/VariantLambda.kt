/*
 * Builds a VariantResponse for a project directory and environment project request by delegating
 * both arguments to the server's toVariantResponse.
 */
package app.routes

import com.altatix.client.request.EnvironmentProjectRequest
import com.altatix.client.response.VariantResponse
import java.nio.file.Path

class VariantLambda(private val appServer: AppServer) {
    suspend operator fun invoke(
        projectDir: Path,
        environmentProjectRequest: EnvironmentProjectRequest
    ): VariantResponse =
        appServer.toVariantResponse(projectDir, environmentProjectRequest)
}
