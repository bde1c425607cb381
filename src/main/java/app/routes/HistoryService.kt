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
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.listDirectoryEntries

/**
 * The open folder's local history: the versions [CodeService] keeps in the folder's edit log
 * ([editsOf]) at each change (`<id>.after` is the file as the change left it, `<id>.before` as it
 * was), pruned to the limits kept in [settingsFile]. Every member blocks on the file system.
 */
class HistoryService(private val folder: () -> Path?, private val editsOf: (Path) -> Path, private val settingsFile: Path) {
    /** The versions of the file [path], or of every file under the folder [path] when [byFolder]. */
    fun loadHistory(root: String, path: String, byFolder: Boolean, max: Int): LocalHistoryResponse {
        val log = editsOf(Path.of(root))
        prune(log, limits())
        return LocalHistoryResponse(
            entries(log).filter { if (byFolder) path.isEmpty() || it.path.startsWith("$path/") else it.path == path }.take(max).map(::versionOf),
        )
    }

    /** Version [id], the text before it and the file's version before it; null when not kept. */
    fun loadVersion(id: String): LocalVersionTextResponse? {
        val log = folder()?.let(editsOf) ?: return null
        // Looked up among the kept ids, so an id never names a path of its own.
        val edits = entries(log)
        val at = edits.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return null
        val previous = edits.drop(at + 1).firstOrNull { it.path == edits[at].path }
        return LocalVersionTextResponse(versionOf(edits[at]), text(log, "$id.after"), text(log, "$id.before"), previous?.let(::versionOf))
    }

    fun settings(): LocalHistorySettingsResponse {
        val log = folder()?.let(editsOf)
        return limits().let { LocalHistorySettingsResponse(it.days, it.megabytes, log?.let(::entries)?.size ?: 0, log?.let(::sizeOf) ?: 0) }
    }

    /** Keeps [limits] and prunes the open folder's history to them at once. */
    fun saveSettings(limits: HistoryLimits): LocalHistorySettingsResponse {
        Files.createDirectories(settingsFile.parent)
        Files.write(settingsFile, Json.mapper.writeValueAsBytes(limits))
        folder()?.let(editsOf)?.let { prune(it, limits) }
        return settings()
    }

    /** Drops every version kept for the open folder; its edits can no longer be undone either. */
    @OptIn(ExperimentalPathApi::class)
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
            listOf("json", "before", "after").map { log.resolve("${edit.id}.$it") }.filter(Files::exists).forEach {
                size -= Files.size(it).also { _ -> Files.delete(it) }
            }
        }
    }

    /** The log's edits, newest first. */
    private fun entries(log: Path): List<CodeEditResponse> =
        if (!Files.isDirectory(log)) emptyList()
        else log.listDirectoryEntries("*.json").map { Json.mapper.readValue(Files.readAllBytes(it), CodeEditResponse::class.java) }
            .sortedWith(compareByDescending<CodeEditResponse> { it.time }.thenByDescending { it.id })

    private fun versionOf(edit: CodeEditResponse) = LocalVersionResponse(edit.id, edit.path, edit.kind, edit.time)

    private fun text(log: Path, name: String): String? = log.resolve(name).takeIf(Files::isRegularFile)?.let { Files.readAllBytes(it).decodeToString() }

    private fun sizeOf(log: Path): Long = if (!Files.isDirectory(log)) 0 else log.listDirectoryEntries().sumOf { Files.size(it) }
}
