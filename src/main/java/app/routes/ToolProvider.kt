package app.routes

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** A tool offered to agents (over MCP): what it is called, what it takes, and how it runs. */
interface Contributor {
    val name: String
    val title: String
    val description: String
    val schema: JsonObjectSchema
    val effect: ToolEffect
    val isVisible: Boolean
    val isEnabled: Boolean
    val isCancellable: Boolean
    val timeoutMillis: Long?

    suspend fun execute(call: ToolCall): ToolResult
}

/** A set of tools that belong together, such as the Find Bugs ones. */
interface ToolProvider {
    val tools: List<Contributor>
}

/** What an agent's request says besides the message: the folder it works in, when it names one. */
class RequestContext(private val folder: String?) {
    fun folder(): String? = folder
}

/** A tool call that cannot go on; its message is what the agent reads. */
class ToolException(message: String?) : RuntimeException(message)
