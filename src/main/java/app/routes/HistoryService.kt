package app.routes

import com.altatix.client.Json
import com.altatix.client.response.CodeEditResponse
import com.altatix.client.response.LocalHistoryResponse
import com.altatix.client.response.LocalHistorySettingsResponse
import com.altatix.client.response.LocalVersionResponse
import com.altatix.client.response.LocalVersionTextResponse
import com.altatix.codewriter.HistoryLimits
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.deleteRecursively
import kotlin.io.path.listDirectoryEntries

/**
 * The local history of the open folder ([folder]). Its versions are the ones [CodeService] keeps
 * in the folder's edit log ([editsOf]) at each change: the entry's `.after` bytes are the file as
 * that change left it, `.before` as it was. The limits, kept in [settingsFile], prune the log.
 * Every member blocks on the file system.
 */
class HistoryService(
    private val folder: () -> Path?,
    private val editsOf: (Path) -> Path,
    private val settingsFile: Path,
) {
    /** The versions of the file [path], or of every file under the folder [path] when [byFolder]. */
    fun loadHistory(root: String, path: String, byFolder: Boolean, max: Int): LocalHistoryResponse {
        val log = editsOf(Path.of(root))
        prune(log, limits())
        val versions = entries(log)
            .filter { if (byFolder) path.isEmpty() || it.path.startsWith("$path/") else it.path == path }
            .take(max)
            .map { versionOf(log, it) }
        return LocalHistoryResponse(versions)
    }

    /** Version [id] with the text before it and the file's version before it; null when not kept. */
    fun loadVersion(id: String): LocalVersionTextResponse? {
        val log = folder()?.let(editsOf) ?: return null
        // Ids are those CodeService makes; anything else names no version.
        if (!id.matches(Regex("[0-9a-f-]+")) || !Files.isRegularFile(log.resolve("$id.json"))) return null
        val edits = entries(log)
        val at = edits.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return null
        val edit = edits[at]
        val previous = edits.drop(at + 1).firstOrNull { it.path == edit.path }
        return LocalVersionTextResponse(versionOf(log, edit), text(log, "$id.after"), text(log, "$id.before"), previous?.let { versionOf(log, it) })
    }

    fun settings(): LocalHistorySettingsResponse {
        val limits = limits()
        val log = folder()?.let(editsOf)
        return LocalHistorySettingsResponse(limits.days, limits.megabytes, log?.let(::entries)?.size ?: 0, log?.let(::sizeOf) ?: 0)
    }

    /** Keeps [limits] and prunes the open folder's history to them at once. */
    fun saveSettings(limits: HistoryLimits): LocalHistorySettingsResponse {
        Files.createDirectories(settingsFile.parent)
        Files.write(settingsFile, Json.mapper.writeValueAsBytes(limits))
        folder()?.let(editsOf)?.let { prune(it, limits) }
        return settings()
    }

    /** Drops every version kept for the open folder; its edits can no longer be undone either. */
    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    fun clearHistory(): LocalHistorySettingsResponse {
        folder()?.let(editsOf)?.takeIf(Files::isDirectory)?.deleteRecursively()
        return settings()
    }

    private fun limits(): HistoryLimits =
        if (Files.isRegularFile(settingsFile)) Json.mapper.readValue(Files.readAllBytes(settingsFile), HistoryLimits::class.java) else HistoryLimits.DEFAULT

    /** Drops the versions older than the kept days, then the oldest until the log fits its size. */
    private fun prune(log: Path, limits: HistoryLimits) {
        val oldest = System.currentTimeMillis() - limits.days * 86_400_000L
        var size = sizeOf(log)
        for (edit in entries(log).asReversed()) {
            if (edit.time >= oldest && size <= limits.megabytes * 1_048_576L) break
            for (part in listOf("json", "before", "after")) {
                val file = log.resolve("${edit.id}.$part")
                if (Files.exists(file)) size -= Files.size(file).also { Files.delete(file) }
            }
        }
    }

    /** The log's edits, newest first. */
    private fun entries(log: Path): List<CodeEditResponse> =
        if (!Files.isDirectory(log)) emptyList()
        else log.listDirectoryEntries("*.json")
            .map { Json.mapper.readValue(Files.readAllBytes(it), CodeEditResponse::class.java) }
            .sortedWith(compareByDescending<CodeEditResponse> { it.time }.thenByDescending { it.id })

    private fun versionOf(log: Path, edit: CodeEditResponse): LocalVersionResponse {
        val after = log.resolve("${edit.id}.after")
        return LocalVersionResponse(edit.id, edit.path, edit.kind, edit.time, if (Files.exists(after)) Files.size(after) else 0)
    }

    private fun text(log: Path, name: String): String? = log.resolve(name).takeIf(Files::isRegularFile)?.let { Files.readAllBytes(it).decodeToString() }

    private fun sizeOf(log: Path): Long =
        if (!Files.isDirectory(log)) 0 else log.listDirectoryEntries().sumOf { Files.size(it) }
}
