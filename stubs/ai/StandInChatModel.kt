// Stand-in for the AI model (an outside LLM provider that cannot be reached from here). It
// implements langchain4j's ChatModel, the model interface the app's AI callers use, and answers
// from the request's own text: it names what it was asked and says that it is a stand-in. It never
// makes up code or facts.
package stubs.ai

import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

class StandInChatModel : ChatModel {
    override fun doChat(chatRequest: ChatRequest): ChatResponse {
        val asked = chatRequest.messages().lastOrNull { it is UserMessage }
            ?.let { (it as UserMessage).contents().joinToString(" ") { part -> (part as? dev.langchain4j.data.message.TextContent)?.text().orEmpty() } }
            .orEmpty()
        val role = chatRequest.messages().filterIsInstance<SystemMessage>().firstOrNull()?.text()
        val words = asked.split(Regex("\\s+")).filter { it.isNotBlank() }
        val topic = words.take(12).joinToString(" ").let { if (words.size > 12) "$it…" else it }
        val text = buildString {
            append("[AI stand-in] No model is reachable here. You asked")
            if (role != null) append(" (as: ${role.take(80)})")
            append(": \"").append(topic).append("\" (").append(words.size).append(" words).")
        }
        return ChatResponse.builder().aiMessage(AiMessage.from(text)).build()
    }
}
