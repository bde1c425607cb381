package app.routes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The content of every `Cargo.toml` in the workspace. Files that cannot be read are skipped,
 *  so the result is an empty list when nothing can be read. */
class CargoTomlReader(private val appServer: AppServer) {
    suspend operator fun invoke(): List<String> {
        // File reads block; run them interruptibly on the IO dispatcher.
        return runInterruptible(Dispatchers.IO) { readCargoTomls(appServer) }
    }

    companion object {
        private fun readCargoTomls(appServer: AppServer): List<String> =
            AppServer.readLines(appServer, "Cargo.toml").mapNotNull { path ->
                runCatching { String(appServer.workspaceManager.referenceClient().readBytes(path)) }.getOrNull()
            }
    }
}
