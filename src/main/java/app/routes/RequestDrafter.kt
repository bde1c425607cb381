package app.routes

import com.altatix.client.apiclient.ApiClientSend
import com.altatix.client.apiclient.ApiRequestDraftAsk
import dev.langchain4j.model.chat.ChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** A drafted request and the model's answer to the same ask. */
data class ApiRequestDraft(val request: ApiClientSend, val note: String)

/**
 * Drafts a request from words: the method and the path or address the words name are taken as
 * they are; the model's answer is attached as the note rather than trusted as the request.
 */
class RequestDrafter(private val model: ChatModel) {
    suspend fun draft(ask: ApiRequestDraftAsk, folder: String?): ApiRequestDraft {
        if (ask.prompt.isBlank()) throw StatusException(400, "Say which request to write.")
        val words = ask.prompt.split(Regex("\\s+"))
        val method = words.map { it.uppercase().trim(',', '.', ':') }.firstOrNull { it in METHODS } ?: "GET"
        val url = words.map { it.trim(',', '.', '"', '\'', '`') }.firstOrNull { it.startsWith("/") || it.startsWith("http") } ?: "/"
        val body = Regex("\\{.*}", RegexOption.DOT_MATCHES_ALL).find(ask.prompt)?.value
        val headers = if (body != null) mapOf("Content-Type" to "application/json") else emptyMap()
        val prompt = "Write an HTTP request for the project in ${folder ?: "no folder"}: ${ask.prompt}"
        val note = runInterruptible(Dispatchers.IO) { model.chat(prompt) }
        return ApiRequestDraft(ApiClientSend(name = ask.prompt.take(60), method = method, url = url, headers = headers, body = body), note)
    }

    private companion object {
        val METHODS = setOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS")
    }
}
