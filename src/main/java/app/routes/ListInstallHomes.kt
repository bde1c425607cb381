/*
 * Lists the home path of every "go" install found by the session toolchain, which is cast to
 * InstallFinder.
 */
package app.routes

import java.nio.file.Path

internal class ListInstallHomes(
    private val session: ReviewSession,
) {
    suspend fun runSuspend(): List<Path> =
        (session.goToolchain as InstallFinder).findInstalls("go").map { Path.of(it.home) }
}
