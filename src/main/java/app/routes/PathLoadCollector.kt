/*
 * Flow collector that loads the workspace at each emitted root path. When the emitted root is
 * empty, it clears the loader instead.
 */
package app.routes

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runInterruptible

private class PathLoadCollector(
    private val session: ReviewSession,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // An empty root means there is no workspace to load.
        if (value.isEmpty()) {
            session.workspaceLoader.clear()
            return
        }
        // Loading runs on the IO dispatcher so that blocking work stays off the caller's thread
        // and is interrupted if the coroutine is cancelled.
        runInterruptible(Dispatchers.IO) {
            session.workspaceLoader.load(Path.of(value))
        }
    }
}
