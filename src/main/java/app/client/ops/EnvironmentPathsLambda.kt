/*
 * Reads the process environment, parses it into search paths and resolves them to directories, all
 * on the IO dispatcher with interruptible cancellation.
 */
package app.client.ops

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class EnvironmentPathsLambda {
    suspend fun runEnvironmentPaths(): List<Path> = runInterruptible(Dispatchers.IO) {
        environmentPaths()
    }

    private fun environmentPaths(): List<Path> {
        return SearchPaths.resolveDirectories(
            SearchPaths.parseEnvironment(System.getenv())
        )
    }
}
