/*
 * Serves preferences as one JSON object through GET and POST on /api/preferences, kept in
 * preferences.json under the data directory, and reports that directory and the package version on
 * /api/app. Reads fall back to an empty object when the file is missing, unreadable, unparseable
 * or not an object. Each save copies the current file to the backup, then writes a temp file and
 * atomically moves it over the live one.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class PreferencesStore(private val dataDir: Path) {
    private val preferencesFile = dataDir.resolve("preferences.json")
    private val backupFile = dataDir.resolve("preferences.json.bak")

    fun registerRoutes(route: Route) {
        route.get("/api/preferences") {
            // A stored array or scalar is answered as {}, the same as a missing file.
            ResponseWriter.respond(call, loadPreferencesAsync()?.takeIf { it.isObject } ?: emptyMap<String, Any?>())
        }

        route.post("/api/preferences") {
            val value = ResponseWriter.receive(call, 32_000)
            // Non-objects are refused with 400 before anything is written.
            if (!value.isObject) {
                throw HttpStatusException(400, "Preferences are a JSON object")
            }
            savePreferencesAsync(value)
            ResponseWriter.respond(call, value)
        }

        route.get("/api/app") {
            // Falls back to dev when the package has no manifest implementation version.
            val version = PreferencesStore::class.java.`package`?.implementationVersion ?: "dev"
            ResponseWriter.respond(
                call,
                mapOf("dataDir" to dataDir.toString(), "version" to version),
            )
        }
    }

    // Returns null when the file is missing or cannot be read or parsed.
    private suspend fun loadPreferencesAsync(): JsonNode? =
        runInterruptible(Dispatchers.IO) {
            runCatching {
                if (Files.isRegularFile(preferencesFile)) Json.mapper.readTree(Files.readString(preferencesFile)) else null
            }.getOrNull()
        }

    private suspend fun savePreferencesAsync(value: JsonNode) {
        withContext(Dispatchers.IO) {
            Files.createDirectories(dataDir)
            // Backing up before the new write means the backup holds the previous save.
            backupPreferences()
            val tmp = Files.createTempFile(dataDir, "preferences-", ".tmp")
            try {
                Files.writeString(tmp, Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value))
                // ATOMIC_MOVE keeps readers from seeing a half-written file; where atomic moves
                // are unsupported this throws and the save fails.
                Files.move(tmp, preferencesFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // After a successful move the temp path is gone, so this only cleans up after a
                // failure.
                Files.deleteIfExists(tmp)
            }
        }
    }

    // Copies the current preferences file to the backup file before a write.
    private fun backupPreferences() {
        if (!Files.isRegularFile(preferencesFile)) return
        val tmp = Files.createTempFile(dataDir, "preferences-", ".bak.tmp")
        try {
            Files.copy(preferencesFile, tmp, StandardCopyOption.REPLACE_EXISTING)
            Files.move(tmp, backupFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: NoSuchFileException) {
            // The file disappeared before it could be copied; skip the backup.
        } finally {
            Files.deleteIfExists(tmp)
        }
    }
}
