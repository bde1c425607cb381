// Stand-in for the AI inline-completion host: the outside program the editor installs and signs in
// to, which suggests code at the cursor. It cannot be had here, so installing, starting and signing
// in are refused with the reason. Suggestions come from the app's one AI stand-in model, asked with
// the text around the cursor.
package app.routes

import com.altatix.client.request.InlineOutcomeRequest
import com.altatix.client.request.InlineSuggestRequest
import com.altatix.client.response.InlineStatusResponse
import com.altatix.client.response.InlineSuggestResponse
import dev.langchain4j.model.chat.ChatModel
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import stubs.ai.StandInChatModel

class InlineService(private val model: ChatModel = StandInChatModel()) {
    private val reason = "The inline-completion host cannot be installed or signed in to here: it is an outside service this build does not reach. Suggestions come from the AI stand-in."

    fun status() = InlineStatusResponse(installed = false, signedIn = false, message = reason)

    fun install(): Nothing = throw CompletionException(503, reason)

    fun start(): Nothing = throw CompletionException(503, reason)

    fun signIn(): Nothing = throw CompletionException(503, reason)

    fun signInFinish(): Nothing = throw CompletionException(503, reason)

    /** Nobody is signed in, so there is nothing to end. */
    fun signOut() = status()

    suspend fun suggest(request: InlineSuggestRequest): InlineSuggestResponse {
        val prompt = "Suggest the code that goes at <cursor> in ${request.file}:\n${request.prefix}<cursor>${request.suffix}"
        return InlineSuggestResponse(UUID.randomUUID().toString(), runInterruptible(Dispatchers.IO) { model.chat(prompt) })
    }

    /** The host learns from what was taken; without one there is nobody to tell. */
    fun outcome(request: InlineOutcomeRequest) = Unit
}
