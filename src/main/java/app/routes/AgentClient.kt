package app.routes

import com.altatix.client.response.AgentEvent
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
class AgentClient(private val model: ChatModel, private val provider: String = "stand-in") {
    data class Session(val id: String, val provider: String)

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
}
