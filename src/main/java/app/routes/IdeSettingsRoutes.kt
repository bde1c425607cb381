/*
 * Exposes HTTP endpoints that list and import IDE keymaps and profiles through a SettingsStore.
 * Each upload is streamed into its own new temporary directory with a 64 MiB argument, passed to
 * the store under a caller-supplied or default name, and the store's acknowledgement is sent back.
 * The directory is then removed whether the import succeeds, fails or is cancelled.
 */
package app.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class IdeSettingsRoutes(
    private val store: SettingsStore,
) {
    fun Route.registerRoutes() {
        get("/api/ide/keymaps") {
            ResponseWriter.respond(call, store.listKeymaps())
        }

        post("/api/ide/keymaps") {
            // Runs on the IO dispatcher because directory creation blocks; a fresh directory per
            // request keeps concurrent uploads apart.
            val uploadDir = withContext(Dispatchers.IO) { Files.createTempDirectory("ide-settings-") }
            try {
                val uploadPath = uploadDir.resolve("settings.zip")
                // The third argument is 64 × 1024 × 1024 = 67,108,864 bytes.
                FileReceiver.receive(call, uploadPath, 64L * 1024 * 1024)
                val rawName = parameter(call, "name")
                // A blank or whitespace-only name such as "  " falls back to "settings.zip".
                val name = if (rawName.isBlank()) "settings.zip" else rawName
                val ack = store.importKeymaps(uploadPath, name)
                ResponseWriter.respond(call, ack)
            } finally {
                // NonCancellable lets this cleanup finish even after the request coroutine is
                // cancelled.
                withContext(Dispatchers.IO + NonCancellable) { deleteDirectory(uploadDir) }
            }
        }

        get("/api/ide/profiles") {
            ResponseWriter.respond(call, store.listProfiles())
        }

        post("/api/ide/profiles") {
            val uploadDir = withContext(Dispatchers.IO) { Files.createTempDirectory("ide-profile-") }
            try {
                val uploadPath = uploadDir.resolve("upload.bin")
                FileReceiver.receive(call, uploadPath, 64L * 1024 * 1024)
                val rawName = parameter(call, "name")
                val name = if (rawName.isBlank()) "settings.zip" else rawName
                val ack = store.importProfile(uploadPath, name)
                ResponseWriter.respond(call, ack)
            } finally {
                withContext(Dispatchers.IO + NonCancellable) { deleteDirectory(uploadDir) }
            }
        }
    }

    // Deletes the directory's direct entries, then the directory itself.
    private fun deleteDirectory(path: Path) =
        Files.list(path).use { entries -> entries.forEach(Files::deleteIfExists) }
                .also { Files.deleteIfExists(path) }

    private companion object
}
