package app.routes

import com.altatix.client.response.FlowEntry

/**
 * Returns the infra manager's flows unchanged, with no filtering or sorting.
 */
internal class FlowEntriesLoader(private val server: AppServer) {

    // Reads the flow entries from the walkthrough manager.
    suspend fun load(): List<FlowEntry> = server.infraManager.flows()
}
