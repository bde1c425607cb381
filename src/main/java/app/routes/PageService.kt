package app.routes

import com.altatix.client.Json
import com.altatix.supercanvas.page.model.Page
import com.altatix.supercanvas.page.model.PageChange
import com.altatix.supercanvas.page.model.PageEvent
import com.altatix.supercanvas.page.model.PageSave
import dev.langchain4j.model.chat.ChatModel
import io.ktor.server.application.ApplicationCall
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * SuperCanvas pages under [dir]: each page file keeps every version, so a change can be undone. A
 * change edits the page for real (find → replace) and asks the AI [model], whose answer is the
 * version's note.
 */
class PageService(private val dir: Path, private val model: ChatModel) {
    private class History(val versions: List<Page> = emptyList())

    private val lock = Mutex()

    fun listPages(): List<Page> =
        if (!dir.exists()) emptyList() else dir.listDirectoryEntries("*.json").mapNotNull { load(it).versions.lastOrNull() }

    fun getPage(id: String): Page = current(id)

    /** Saves a new version; [PageSave.version] must be the current one, so a stale save is refused. */
    suspend fun savePage(id: String, save: PageSave): Page = lock.withLock {
        val history = load(file(id))
        val version = history.versions.lastOrNull()?.version ?: 0
        if (save.version != version) throw HttpStatusException(409, "The page changed since version ${save.version}.")
        append(history, Page(id, save.title, save.html, version + 1))
    }

    /** Drops the page's [version] (the current one), going back to the one before it. */
    suspend fun undoPage(id: String, version: Int): Page = lock.withLock {
        val history = load(file(id))
        val last = history.versions.lastOrNull() ?: throw notFound(id)
        if (last.version != version) throw HttpStatusException(409, "Only the current version (${last.version}) can be undone.")
        if (history.versions.size < 2) throw HttpStatusException(409, "There is nothing to undo.")
        store(id, History(history.versions.dropLast(1)))
        history.versions[history.versions.size - 2]
    }

    fun deletePage(id: String) {
        if (!file(id).deleteIfExists()) throw notFound(id)
    }

    fun changePage(id: String, change: PageChange): Flow<PageEvent> = flow {
        val page = current(id)
        emit(PageEvent("started", page))
        val html = if (change.find.isNullOrEmpty()) page.html else {
            if (!page.html.contains(change.find)) throw HttpStatusException(422, "The page has no \"${change.find}\".")
            page.html.replace(change.find, change.replace.orEmpty())
        }
        val note = model.chat("Change this page (${page.title}) as asked: ${change.instruction}\n${page.html}")
        emit(PageEvent("note", text = note))
        val changed = lock.withLock { append(load(file(id)), Page(id, page.title, html, page.version + 1, note)) }
        emit(PageEvent("page", changed))
        emit(PageEvent("done"))
    }.flowOn(Dispatchers.IO)

    private fun append(history: History, page: Page): Page {
        store(page.id, History(history.versions + page))
        return page
    }

    private fun current(id: String): Page = load(file(id)).versions.lastOrNull() ?: throw notFound(id)

    private fun load(file: Path): History =
        if (!file.exists()) History()
        else History(Json.mapper.readValue(file.readText(), Array<Page>::class.java).toList())

    private fun store(id: String, history: History) {
        dir.createDirectories()
        file(id).writeText(Json.mapper.writeValueAsString(history.versions))
    }

    private fun file(id: String): Path =
        dir.resolve("${id.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,64}")) } ?: throw notFound(id)}.json")

    private fun notFound(id: String) = HttpStatusException(404, "There is no page $id.")
}

/** Streams [events] as server-sent events, each written by [forward]; a failure ends it with an error event. */
suspend fun <T> ApplicationCall.respondFlow(events: Flow<T>, forward: EventSink.(T) -> Unit) = stream(this) { sink ->
    try {
        events.collect { sink.forward(it) }
    } catch (e: HttpStatusException) {
        sink.send("error", mapOf("status" to e.status, "message" to e.message))
    }
}

/** Streams each item of [flow] as server-sent events written by [block]. */
suspend fun <T> ResponseWriter.stream(call: ApplicationCall, flow: Flow<T>, block: (EventSink, T) -> Unit) =
    call.respondFlow(flow) { block(this, it) }
