/*
 * Keeps two files, each at the path its supplier gives on each call. WorkflowStore overwrites its
 * file with the workflow text and answers the byte count. StampService keeps stamps as one JSON
 * list, which it reads whole and rewrites whole.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.workflow.WorkflowText
import com.altatix.stamp.StampRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/** The code map's workflow text of the open folder, kept in one file ([file]) beside its index. */
class WorkflowStore(private val file: () -> Path) {
    suspend fun save(workflow: WorkflowText): Map<String, Any?> = withContext(Dispatchers.IO) {
        val target = file()
        Files.createDirectories(target.parent)
        Files.writeString(target, workflow.text)
        // The size is in bytes on disk after the UTF-8 write, not characters.
        mapOf("saved" to true, "bytes" to Files.size(target))
    }
}

data class Stamp(val id: String, val scene: String, val text: String, val node: String?, val time: Long)

/** Stamps put on the open folder's scenes, kept as one JSON list ([file]) beside its index. */
class StampService(private val file: () -> Path) {
    private val lock = Mutex()

    suspend fun findByScene(scene: String): List<Stamp> = lock.withLock { load(file()) }.filter { it.scene == scene }

    suspend fun save(request: StampRequest): Stamp {
        if (request.scene.isBlank() || request.text.isBlank()) throw StampException(400, "A stamp needs a scene and a text.")
        val stamp = Stamp(UUID.randomUUID().toString(), request.scene, request.text, request.node, System.currentTimeMillis())
        lock.withLock {
            val target = file()
            withContext(Dispatchers.IO) {
                Files.createDirectories(target.parent)
                // Reading and rewriting share one lock hold, so two racing saves cannot both read
                // the same list and have the later write drop the earlier stamp.
                Files.writeString(target, Json.write(load(target) + stamp))
            }
        }
        return stamp
    }

    private suspend fun load(target: Path): List<Stamp> = withContext(Dispatchers.IO) {
        // A missing file reads as no stamps, so the first save creates the file.
        if (Files.isRegularFile(target)) Json.mapper.readValue(target.toFile(), object : TypeReference<List<Stamp>>() {}) else emptyList()
    }
}
