/*
 * Collects a flow of ChangesResponse values: each emission is filtered by author, and the
 * remaining changes are recorded on the server's agent replay.
 */
package app.routes

import com.altatix.client.response.ChangesResponse
import kotlinx.coroutines.flow.FlowCollector

class ChangesCollector(private val appServer: AppServer) : FlowCollector<ChangesResponse> {
    override suspend fun emit(value: ChangesResponse) = collectChanges(value)

    private suspend fun collectChanges(response: ChangesResponse) {
        // The replay is read from the server on every emission rather than stored at construction.
        val replay = appServer.agentReplay
        // Only changes without an author or marked "outside" are recorded
        val authored = response.changes.filter { it.author == null || it.author == "outside" }
        replay.recordChanges(authored)
    }
}
