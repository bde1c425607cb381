package app.routes

import com.altatix.agent.AgentTerminalTarget
import com.altatix.client.response.AgentConnectResponse
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.ReplayStep
import com.altatix.client.response.ErrorEvent
import dev.langchain4j.model.chat.ChatModel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible

/**
 * The hunt agent: hands a hunt's brief to the [model] and streams what it answers as numbered
 * events. Each hunt is a session, so its provider can be looked up afterwards.
 */
class AgentClient(val model: ChatModel, private val provider: String = "stand-in") {
    /** A session continuing a recorded one also has its [title], [model], seed [steps] and terminal [launch]. */
    data class Session(
        val id: String,
        val provider: String,
        val title: String? = null,
        val model: String? = null,
        val steps: List<ReplayStep> = emptyList(),
        val launch: Launch? = null,
    )

    /** How the session was launched in its terminal, kept when it moved here. */
    data class Launch(val args: List<String>, val model: String?, val effort: String?, val mode: String?, val fullAccess: Boolean)

    data class SessionDetail(val session: Session)

    private val sessions = ConcurrentHashMap<String, Session>()

    fun sessionDetail(id: String): SessionDetail =
        SessionDetail(sessions[id] ?: throw HttpException(404, "No agent session has the id $id."))

    /** Asks the model once with [query], continuing [sessionId] when given; a failure ends with an error event. */
    fun streamHunt(query: String, sessionId: String?): Flow<Pair<Int, AgentEvent>> = flow {
        val session = sessions.getOrPut(sessionId ?: UUID.randomUUID().toString()) {
            Session(sessionId ?: UUID.randomUUID().toString(), provider)
        }
        emit(0 to AgentEvent("session", session.id))
        val answer = runCatching { runInterruptible(Dispatchers.IO) { model.chat(query) } }
        emit(1 to answer.fold({ AgentEvent("message", it) }, { ErrorEvent(it.message ?: it.javaClass.simpleName) }))
    }

    /**
     * Continues the CLI session [sessionId] of the agent [tabId] here, seeded with its recorded
     * steps. Connecting again replaces the seed and keeps how it was launched.
     */
    fun start(tabId: String, sessionId: String, title: String, model: String?, seedSteps: List<ReplayStep>): AgentConnectResponse {
        sessions.compute(sessionId) { _, old -> Session(sessionId, tabId, title, model, seedSteps, old?.launch) }
        return AgentConnectResponse(sessionId, tabId, title, model, seedSteps.size)
    }

    /** The session [id] and the CLI session it continues (the same id), or null when unknown. */
    fun target(id: String): AgentTerminalTarget? = sessions[id]?.let { AgentTerminalTarget(it.id, it.provider, it.id, it.title ?: it.id) }

    /** Full access when the flags give it, or the session was launched with it. */
    fun fullAccessOf(id: String, mode: String?, fullAccess: Boolean): Boolean =
        fullAccess || mode == "bypassPermissions" || sessions[id]?.launch?.fullAccess == true

    fun recordLaunch(id: String, args: List<String>, model: String?, effort: String?, mode: String?, fullAccess: Boolean) {
        sessions.computeIfPresent(id) { _, session -> session.copy(model = model ?: session.model, launch = Launch(args, model, effort, mode, fullAccess)) }
    }
}
