/*
 * Returns the workspace root followed by the parent directory of each line from
 * readLines("package.json"), resolved against the root; returns an empty list without a root.
 */
package app.routes

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Dispatchers.IO keeps the blocking reads off other threads, and runInterruptible lets
 * cancellation interrupt them.
 */
public suspend fun AppServer.loadProjectRoots(): List<Path> = runInterruptible(Dispatchers.IO) {
    collectRootDirs()
}

private fun AppServer.collectRootDirs(): List<Path> {
    val workspace = getWorkspaceManager()
    val projectDir = workspace.rootPath() ?: return emptyList()

    val packageDirs = this.readLines("package.json")
        .mapNotNull { projectDir.resolve(it).parent }

    return listOf(projectDir) + packageDirs
}
