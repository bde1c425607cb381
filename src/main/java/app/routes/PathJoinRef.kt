/*
 * Joins a parent path and child name by delegating to the file store's resolveChild.
 */
package app.routes

import java.nio.file.Path

internal class PathJoinRef(private val store: FileStore) {
    fun joinPath(path: Path, name: String): Path = store.resolveChild(path, name)
}
