/*
 * Reacts to each emitted batch of agent responses by refreshing the session's agent replay once,
 * whatever the batch contains.
 */
package app.routes

import com.altatix.client.response.AgentResponse

import kotlinx.coroutines.flow.FlowCollector

class AgentResponseCollector(private val session: ReviewSession) : FlowCollector<List<AgentResponse>> {
    override suspend fun emit(value: List<AgentResponse>) = collectResponses(value)

    private suspend fun collectResponses(responses: List<AgentResponse>) {
        session.agentReplay.refresh()
    }
}
