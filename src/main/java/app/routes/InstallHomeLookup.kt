/*
 * Resolves a Go install home from the session toolchain's home and environment through
 * InstallHomeResolver. The result may be null.
 */
package app.routes

import java.nio.file.Path

private class InstallHomeLookup(
    private val session: ReviewSession,
) {
    suspend fun runSuspend(): Path? {
        val home = session.goToolchain.home
        val environment = session.goToolchain.environment()
        return InstallHomeResolver(home, environment).resolve()
    }
}
