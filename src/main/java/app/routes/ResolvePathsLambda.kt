/*
 * Passes the project directory and raw string to the bug review service's resolvePaths and returns
 * its map.
 */
package app.routes

import java.nio.file.Path

class ResolvePathsLambda(private val appServer: AppServer) {
    suspend operator fun invoke(projectDir: Path, raw: String): Map<String, String> =
        appServer.bugReviewService.resolvePaths(projectDir, raw)
}
