/*
 * Waits until the idle watch reports idle, using whether indexing is active as input. It then
 * prints the exit message to stderr and ends the JVM with status 0.
 */
package app.client.ops

import com.altatix.cli.IdleWatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

class ShutdownWhenIdle(
    private val idleWatch: IdleWatch,
    private val indexCount: StateFlow<Int>,
    private val appState: AppState,
    private val exitInfo: ExitReporter,
) {
    suspend fun runAndExit(scope: CoroutineScope) {
        val inFlight = indexCount
        val workspaceFlow = appState.workspaceManager.indexStatus()
        // Each value pairs the latest in-flight count with the latest index status. For example, 0
        // in flight with any state other than "indexing" gives false.
        val combined = combine(inFlight, workspaceFlow, IndexingStateCombiner()::combine)
        idleWatch.awaitIdle(combined)
        System.err.println(exitInfo.exitMessage())
        System.exit(0)
        // This line is reached only if System.exit returns; the throw stops the function from
        // returning normally.
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }
}
