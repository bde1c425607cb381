/*
 * Forwards file reads and extension-filtered searches under a root straight to the git file store,
 * adding no logic.
 */
package app.routes

/** Adapts [GitFileStore] to the [FileSearch] port. */
internal class FileSearchAdapter(private val store: GitFileStore) : FileSearch {
  override suspend fun readFile(path: String) = store.readText(path)
  override suspend fun searchFiles(root: String, extension: (String) -> Boolean): Map<String, String> =
    store.readMatching(root, extension)
}
