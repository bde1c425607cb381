/*
 * Writes the Find Bugs launchers in the background at start. An IOException from the write is
 * printed to standard error instead of thrown, and the caller does not wait for it.
 */
package app.routes

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FindBugsCommandWriter(private val launcher: CliLauncher) {
    fun runWrite(scope: CoroutineScope) {
        // Returns at once while the writing runs in the scope.
        scope.launch {
            try {
                launcher.writeLaunchersAsync()
            } catch (e: IOException) {
                System.err.println("Could not write the Find Bugs command at start: ${e.message}")
            }
        }
    }
}
