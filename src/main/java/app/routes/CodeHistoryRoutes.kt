package app.routes

import com.altatix.client.request.LocalHistoryLimitsRequest
import com.altatix.client.request.RevertVersionRequest
import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.LocalHistoryResponse
import com.altatix.client.response.LocalHistorySettingsResponse
import com.altatix.client.response.LocalVersionTextResponse
import com.altatix.codewriter.HistoryLimits
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path

// Local history routes: browse, read back, revert, configure, clear.
//
// The routes parse the request, hand the work to the history and file
// services, and respond with what those return.
class CodeHistoryRoutes(private val history: HistoryService, private val files: CodeService, private val folderSupplier: () -> Path?) {
    fun register(route: Route) {
        route.codeHistory()
        route.codeVersionDiff()
        route.codeVersionRevert()
        route.codeHistorySettings()
        route.codeHistorySaveSettings()
        route.codeHistoryClear()
    }

    // The versions kept for one file, or for every file under a folder.
    private fun Route.codeHistory() = get("/api/code/history") {
        val root = resolveFolderPath()
        // Normalizes the path so any spelling matches, e.g. ".\src\" becomes "src". Only one
        // leading "./" is removed.
        val path = call.queryParam("path")
            .trim()
            .replace('\\', '/')
            .removePrefix("./")
            .trimEnd('/')
        // Folder mode is on only for the exact string "true"; any other value means a single file.
        val byFolder = call.queryParam("folder") == "true"
        // A missing or non-numeric limit falls back to 500.
        val max = call.queryParam("limit").toIntOrNull() ?: 500
        call.respond(
            runInterruptible(Dispatchers.IO) {
                loadHistory(root, path, byFolder, max)
            },
        )
    }

    // One version together with its line edits. The diff is computed
    // here, on the server.
    private fun Route.codeVersionDiff() = get("/api/code/history/version") {
        val id = call.queryParam("id")
        val version = runInterruptible(Dispatchers.IO) {
            loadVersion(id)
        } ?: throw CodeWriteRefusedException(404, "That version is no longer kept.")
        // Against "now", the version's text is the base and the text is the file as it currently
        // is; if it cannot be read, the text is left null.
        val against = if (call.queryParam("against") == "now") {
            version.copy(
                previous = version.text,
                text = runCatching { files.readFile(version.version.file).text }.getOrNull(),
                previousVersion = null,
            )
        } else {
            version
        }
        // The diff is CPU work rather than blocking I/O, so it runs on the Default dispatcher.
        val diffed = runInterruptible(Dispatchers.Default) {
            toLineEdits(against)
        }
        call.respond(against.copy(edits = diffed))
    }

    // Reverts to a kept version.
    private fun Route.codeVersionRevert() = post("/api/code/history/revert") {
        val body = call.receive(RevertVersionRequest::class.java)
        val result = files.revert(body.id)
        call.respond(result)
    }

    // The current history settings.
    private fun Route.codeHistorySettings() = get("/api/code/history/settings") {
        val settings = runInterruptible(Dispatchers.IO) {
            loadSettings()
        }
        call.respond(settings)
    }

    // Applies new limits; limits that cannot be built are refused with 422.
    private fun Route.codeHistorySaveSettings() = post("/api/code/history/settings") {
        val body = call.receive(LocalHistoryLimitsRequest::class.java)
        // Any failure while building the limits becomes a 422, with the exception's message as the
        // reason or a fixed text if it has none.
        val limits = try {
            HistoryLimits(body.days, body.megabytes)
        } catch (e: Throwable) {
            throw CodeWriteRefusedException(422, e.message ?: "Those limits cannot be set.")
        }
        val saved = runInterruptible(Dispatchers.IO) {
            saveSettings(limits)
        }
        call.respond(saved)
    }

    // Drops everything kept.
    private fun Route.codeHistoryClear() = post("/api/code/history/clear") {
        val cleared = runInterruptible(Dispatchers.IO) {
            clearHistory()
        }
        call.respond(cleared)
    }

    /**
     * Resolving the real path touches the file system and can block, so it runs on the IO
     * dispatcher.
     */
    private suspend fun resolveFolderPath(): String = runInterruptible(Dispatchers.IO) {
        requireFolderPath()
    }

    private fun requireFolderPath(): String {
        // With no folder open, every history listing is refused with 404 before anything is
        // loaded.
        val folder = folderSupplier() ?: throw CodeWriteRefusedException(404, "No folder is open.")
        // The canonical path of the open folder.
        return folder.toRealPath().toString()
    }

    private fun loadHistory(root: String, path: String, byFolder: Boolean, max: Int): LocalHistoryResponse = history.loadHistory(root, path, byFolder, max)

    private fun loadVersion(id: String): LocalVersionTextResponse? = history.loadVersion(id)

    private fun toLineEdits(version: LocalVersionTextResponse): List<LineEditResponse> {
        // A missing side is diffed as empty text. A version with no predecessor therefore shows
        // every line as added, and an unreadable current file shows every line as removed.
        val before = version.previous ?: ""
        val after = version.text ?: ""
        return LineDiff
            .diff(before, after)
            .map { LineEditResponse(it.baseStart, it.baseLines, it.headStart, it.headLines) }
    }

    private fun loadSettings(): LocalHistorySettingsResponse = history.settings()

    private fun saveSettings(limits: HistoryLimits): LocalHistorySettingsResponse = history.saveSettings(limits)

    private fun clearHistory(): LocalHistorySettingsResponse = history.clearHistory()
}
