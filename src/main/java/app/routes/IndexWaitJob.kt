/*
 * Waits for indexing to go idle and then ends the process. It combines the active-count flow with
 * the workspace index status into one busy flag and hands that flow to IdleWatch.awaitIdle. It
 * then prints the exit reason to stderr and exits with status 0.
 */
package app.routes

import com.altatix.cli.IdleWatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

import kotlin.system.exitProcess

class IndexWaitJob(
    private val watch: IdleWatch,
    private val countFlow: StateFlow<Int>,
    private val appServer: AppServer,
    private val exit: IdleExit,
) {
    suspend fun awaitIndexing(scope: CoroutineScope) {
        val flow = combine(countFlow, appServer.workspaceManager.statusFlow()) { count, status ->
            IndexingCheck().checkIndexing(count, status)
        }
        watch.awaitIdle(flow)
        System.err.println(exit.reason)
        exitProcess(0)
    }
}
