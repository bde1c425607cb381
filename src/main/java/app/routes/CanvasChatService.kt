package app.routes

import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.chat.model.CanvasChat
import com.altatix.supercanvas.chat.model.ChatBoard
import com.altatix.supercanvas.chat.model.ChatCreate
import com.altatix.supercanvas.chat.model.ChatMessage
import com.altatix.supercanvas.chat.model.ChatRun
import com.altatix.supercanvas.chat.model.ChatSave
import dev.langchain4j.model.chat.ChatModel
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * SuperCanvas chats, kept for the server's life: each is a state flow, so the live socket sees
 * every change. A run sends the turn to the AI [model] in the background; stop cancels it. Named
 * apart from the AI panel's ChatService, whose chats are other ones.
 */
class CanvasChatService(private val model: ChatModel, private val boards: CanvasBoardStore) {
    private val chats = ConcurrentHashMap<String, MutableStateFlow<CanvasChat>>()
    private val runs = ConcurrentHashMap<String, Job>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun list(): List<CanvasChat> = chats.values.map { it.value }

    fun create(create: ChatCreate): CanvasChat = CanvasChat(UUID.randomUUID().toString(), create.title).also { chats[it.id] = MutableStateFlow(it) }

    fun get(id: String): CanvasChat = state(id).value

    fun update(id: String, save: ChatSave): CanvasChat = change(id) { it.copy(title = save.title ?: it.title) }

    /** Keeps the picture as an asset of a board of its own, so it is served like board assets. */
    suspend fun addPicture(id: String, upload: CanvasAssetUpload): CanvasChat {
        state(id)
        val holder = boards.createBoard(com.altatix.supercanvas.canvas.model.CanvasCreate("Chat pictures $id"))
        val url = boards.addAsset(holder.id, upload).getValue("url")
        return change(id) { it.copy(pictures = it.pictures + url) }
    }

    fun addBoard(id: String, board: ChatBoard): CanvasChat = change(id) { it.copy(boards = it.boards + board) }

    fun chatFlow(id: String): Flow<CanvasChat> = state(id)

    fun delete(id: String) {
        stop(id)
        chats.remove(id) ?: throw gone()
    }

    /** Starts a turn: the question is kept at once, the AI's answer when it comes; one turn at a time. */
    fun run(id: String, run: ChatRun): CanvasChat {
        if (get(id).running) throw HttpStatusException(409, "This chat is already running.")
        val started = change(id) { it.copy(messages = it.messages + ChatMessage("user", run.text), running = true) }
        runs[id] = scope.launch {
            try {
                val chat = get(id)
                val answer = runInterruptible {
                    model.chat("Canvas chat (${chat.boards.size} boards, ${chat.pictures.size} pictures): ${run.text}")
                }
                change(id) { it.copy(messages = it.messages + ChatMessage("assistant", answer)) }
            } finally {
                chats[id]?.update { it.copy(running = false) }
                runs.remove(id)
            }
        }
        return started
    }

    fun stop(id: String): CanvasChat {
        runs.remove(id)?.cancel()
        return change(id) { it.copy(running = false) }
    }

    private fun change(id: String, edit: (CanvasChat) -> CanvasChat): CanvasChat = state(id).let { it.update(edit); it.value }

    private fun state(id: String) = chats[id] ?: throw gone()

    private fun gone() = HttpStatusException(404, "That board chat is not in this folder.")
}

/** The chat socket: binary JSON frames through the shared outbox. */
fun Route.webSocketBinary(path: String, outboxPolicy: com.altatix.websocket.OutboxPolicy, handler: suspend OutboxSession.() -> Unit) =
    webSocketRoute(path, outboxPolicy, handler)

fun OutboxSession.collectInto(frames: Flow<SseEvent>) = collectFlow(frames)

suspend inline fun <reified T> ResponseWriter.receive(call: ApplicationCall, maxBytes: Int): T = call.receive(T::class.java, maxBytes)
