/*
 * Forwards RefMoved events for HEAD or for the given branch, and drops all others.
 */
package app.routes

import com.altatix.workspace.watch.RefMoved
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RefFilterFlow(
    private val flow: Flow<RefMoved>,
    private val branch: String
) : Flow<RefMoved> {

    override suspend fun collect(collector: FlowCollector<RefMoved>) {
        // Example: branch "main" matches ref "refs/heads/main" but not "refs/heads/domain".
        flow.collect { moved ->
            if (moved.ref == "HEAD" || moved.ref.endsWith("/$branch")) collector.emit(moved)
        }
    }
}
