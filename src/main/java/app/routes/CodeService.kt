package app.routes

import com.altatix.client.Json
import com.altatix.client.response.CodeEditResponse
import com.altatix.client.response.CodeFileResponse
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The one writer of the open folder's files. A save or delete names the version of the file it
 * was made from, so one over a change made meanwhile is refused; every change is kept in the
 * folder's edit log under the data folder ([editsOf]), to be listed and undone, and the index is
 * told of it.
 */
class CodeService(
    private val workspace: CallChainFetcher,
    private val editsOf: (Path) -> Path,
) {
    // A version check and the write it allows must not interleave with another write.
    private val writing = Mutex()

    suspend fun readFile(path: String): CodeFileResponse {
        val (root, file) = resolve(path)
        val bytes = runInterruptible(Dispatchers.IO) { read(file) }
            ?: throw HttpStatusException(404, "There is no file $path in the open folder.")
        return CodeFileResponse(root.relativize(file).toString(), bytes.decodeToString(), versionOf(bytes))
    }

    /** [version] is the one the text was read from; null when the file is new. */
    suspend fun saveFile(path: String, text: String, version: String?): CodeEditResponse =
        change(path, "save", version, text.toByteArray())

    /**
     * Writes a pasted picture over whatever is at [path] (the log keeps the old bytes); with no
     * path, under a new name at the top of the folder. Answers the path it was written to.
     */
    suspend fun savePicture(path: String, bytes: ByteArray): String {
        val target = path.ifBlank { "picture-${System.currentTimeMillis()}.${extensionOf(bytes)}" }
        return change(target, "picture", null, bytes, checked = false).path
    }

    /**
     * Replaces the first [find] in [path] with [replace], from the version just read; refused with
     * 409 when the file no longer has that text.
     */
    suspend fun replaceText(path: String, find: String, replace: String): CodeEditResponse {
        val file = readFile(path)
        if (find.isEmpty() || !file.text.contains(find)) {
            throw CodeWriteRefusedException(409, "$path no longer has the text to replace.", path)
        }
        return saveFile(path, file.text.replaceFirst(find, replace), file.version)
    }

    suspend fun deleteFile(path: String, version: String?): CodeEditResponse = change(path, "delete", version, null)

    /** Puts the file back as it was before edit [id], unless it has changed since. */
    suspend fun undoEdit(id: String): CodeEditResponse {
        val root = requireRoot()
        val undone = writing.withLock {
            runInterruptible(Dispatchers.IO) {
                val log = editsOf(root)
                val edit = load(log, id)
                if (edit.undone) throw CodeWriteRefusedException(409, "That edit is already undone.")
                val file = root.resolve(edit.path)
                if (read(file)?.let(::versionOf) != edit.version) {
                    throw CodeWriteRefusedException(409, "${edit.path} has changed since that edit, so it cannot be undone.")
                }
                write(file, read(log.resolve("$id.before")))
                edit.copy(undone = true).also { Files.write(log.resolve("$id.json"), Json.mapper.writeValueAsBytes(it)) }
            }
        }
        workspace.rescan()
        return undone
    }

    /** Writes the file back as version [id] of the local history (the edit log) left it. */
    suspend fun revert(id: String): CodeEditResponse {
        val log = editsOf(requireRoot())
        val (edit, bytes) = runInterruptible(Dispatchers.IO) { load(log, id) to read(log.resolve("$id.after")) }
        return change(edit.path, "revert", null, bytes, checked = false)
    }

    /** One edit with the texts before and after it (none for pictures). */
    suspend fun getEdit(id: String): CodeEditResponse {
        val log = editsOf(requireRoot())
        return runInterruptible(Dispatchers.IO) {
            val edit = load(log, id)
            if (edit.kind == "picture") {
                edit
            } else {
                edit.copy(before = read(log.resolve("$id.before"))?.decodeToString(), after = read(log.resolve("$id.after"))?.decodeToString())
            }
        }
    }

    /** The newest [limit] edits of the open folder, newest first. */
    suspend fun listEdits(limit: Int): List<CodeEditResponse> {
        val log = editsOf(requireRoot())
        return runInterruptible(Dispatchers.IO) {
            if (!Files.isDirectory(log)) return@runInterruptible emptyList()
            log.listDirectoryEntries("*.json")
                .map { Json.mapper.readValue(Files.readAllBytes(it), CodeEditResponse::class.java) }
                .sortedByDescending { it.time }
                .take(limit)
        }
    }

    /** Writes [after] (null deletes) to [path] and logs it with the bytes it replaced. */
    private suspend fun change(path: String, kind: String, version: String?, after: ByteArray?, checked: Boolean = true): CodeEditResponse {
        val (root, file) = resolve(path)
        val edit = writing.withLock {
            runInterruptible(Dispatchers.IO) {
                val before = read(file)
                if (after == null && before == null) throw CodeWriteRefusedException(404, "There is no file $path in the open folder.")
                if (checked && version != before?.let(::versionOf)) {
                    throw CodeWriteRefusedException(409, "$path has changed since it was read: read it again before saving.")
                }
                val now = System.currentTimeMillis()
                val edit = CodeEditResponse(
                    "$now-${UUID.randomUUID().toString().take(8)}", root.relativize(file).toString(), kind, now, after?.let(::versionOf),
                )
                val log = Files.createDirectories(editsOf(root))
                before?.let { Files.write(log.resolve("${edit.id}.before"), it) }
                after?.let { Files.write(log.resolve("${edit.id}.after"), it) }
                write(file, after)
                Files.write(log.resolve("${edit.id}.json"), Json.mapper.writeValueAsBytes(edit))
                edit
            }
        }
        workspace.rescan()
        return edit
    }

    private fun requireRoot(): Path =
        workspace.root()?.toAbsolutePath()?.normalize() ?: throw HttpStatusException(409, "Open a folder first.")

    /** The open folder and [path] in it; a path that leads out of it is refused. */
    private fun resolve(path: String): Pair<Path, Path> {
        val root = requireRoot()
        val file = runCatching { root.resolve(path).normalize() }.getOrNull()
        if (path.isBlank() || file == null || !file.startsWith(root) || file == root) {
            throw CodeWriteRefusedException(403, "$path is not a file inside the open folder.")
        }
        return root to file
    }

    private fun load(log: Path, id: String): CodeEditResponse {
        // Ids are made here of digits, letters and dashes; anything else names no edit.
        val entry = log.resolve("$id.json").takeIf { id.matches(Regex("[0-9a-f-]+")) && Files.isRegularFile(it) }
            ?: throw CodeWriteRefusedException(404, "There is no edit $id.")
        return Json.mapper.readValue(Files.readAllBytes(entry), CodeEditResponse::class.java)
    }

    private fun read(file: Path): ByteArray? = if (Files.isRegularFile(file)) Files.readAllBytes(file) else null

    private fun write(file: Path, bytes: ByteArray?) {
        if (bytes == null) {
            Files.deleteIfExists(file)
        } else {
            Files.createDirectories(file.parent)
            Files.write(file, bytes)
        }
    }

    private fun versionOf(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).take(8).joinToString("") { "%02x".format(it) }

    // PNG, JPEG and GIF are told by their first bytes; anything else keeps a neutral extension.
    private fun extensionOf(bytes: ByteArray): String =
        URLConnection.guessContentTypeFromStream(bytes.inputStream())?.takeIf { it.startsWith("image/") }?.substringAfter('/') ?: "bin"
}
