/*
 * Keeps, per root, a JSON array of folders left out of the project structure in a file under
 * homeOf(root), reads and rewrites it on the IO dispatcher, and signals each rewrite through
 * projectChanges so collectors can reload.
 */
package app.routes

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runInterruptible

/** The folders left out of a root's structure, kept beside its index ([homeOf]) so forgetting that forgets them. */
class ProjectStore(private val homeOf: (Path) -> Path) {
    /**
     * One buffered slot with DROP_OLDEST lets tryEmit always succeed, and a burst of changes
     * reaches a slow collector as one pending signal.
     */
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun projectChanges(): Flow<Unit> = changes

    suspend fun withRoot(root: Path): List<String> = runInterruptible(Dispatchers.IO) { read(file(root)) }

    suspend fun setIgnored(root: Path, dir: String, ignored: Boolean) {
        // Trimming makes "src/", "/src" and "src" the same entry.
        val folder = dir.trim('/')
        runInterruptible(Dispatchers.IO) {
            // The lock serializes this store's read-modify-write, so two concurrent calls cannot
            // lose each other's edit.
            synchronized(this) {
                val file = file(root)
                // A sorted set drops duplicates and keeps the file in a stable order.
                val dirs = read(file).toSortedSet()
                if (ignored) dirs += folder else dirs -= folder
                Files.createDirectories(file.parent)
                Files.writeString(file, Json.write(dirs))
            }
        }
        // Emitted after the write, so a collector that reloads sees the new list.
        changes.tryEmit(Unit)
    }

    private fun file(root: Path): Path = homeOf(root).resolve("ignored-projects.json")

    private fun read(file: Path): List<String> =
        if (Files.isRegularFile(file)) Json.mapper.readValue(Files.readString(file), Array<String>::class.java).toList() else emptyList()
}
