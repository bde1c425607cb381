/*
 * Presents the runner's runEnvironment as a suspending three-argument function. It passes the
 * path, the string list and the request through in that order and returns the RunResponse.
 */
package app.routes

import com.altatix.client.request.EnvironmentRunRequest
import com.altatix.client.response.RunResponse
import java.nio.file.Path

internal class EnvironmentRunRef(private val target: EnvironmentRunner) : suspend (Path, List<String>, EnvironmentRunRequest) -> RunResponse {
    override suspend fun invoke(p1: Path, p2: List<String>, p3: EnvironmentRunRequest) = target.runEnvironment(p1, p2, p3)
}
