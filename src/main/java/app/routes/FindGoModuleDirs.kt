/*
 * Lists the existing vendor directories under the workspace root and next to each go.mod the
 * session finds. The file checks run on the IO dispatcher, so they stay off the caller's thread
 * and can be cancelled.
 */
package app.routes

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

private class FindGoModuleDirs(
    private val session: ReviewSession,
) {
    suspend fun runSuspend(): List<Path> = runInterruptible(Dispatchers.IO) {
        val root = session.workspaceManager.rootPath()
        // With no root there is nothing to resolve against, so the result is empty. Otherwise
        // distinct() stops a go.mod at the root from listing root/vendor twice.
        if (root == null) {
            emptyList()
        } else {
            // Existing vendor directories of the workspace root and of every Go module in it.
            val moduleDirs = session.findFiles("go.mod").mapNotNull { root.resolve(it).parent }
            (listOf(root) + moduleDirs)
                .map { it.resolve("vendor") }
                .filter { Files.isDirectory(it) }
                .distinct()
        }
    }
}
