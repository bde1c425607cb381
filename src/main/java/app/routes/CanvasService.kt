package app.routes

import com.altatix.client.Json
import com.altatix.supercanvas.board.Board
import com.altatix.supercanvas.board.BoardEvent
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.compose.ComposeRequest
import com.altatix.supercanvas.compose.ReviseRequest
import com.altatix.supercanvas.intent.IntentRequest
import com.altatix.supercanvas.scene.BoardSceneRequest
import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.runInterruptible

/**
 * SuperCanvas boards: what can be built from real data (the open folder's files the prompt's words
 * name) is built here; the AI [model] is asked too and its answer rides along as the board's note.
 */
class CanvasService(private val root: () -> Path?, private val model: ChatModel) {
    /** A board from [request]'s prompt: the matching files as items, the prompt as a title. */
    suspend fun runBoard(request: BoardRequest): Board = runInterruptible(Dispatchers.IO) { build(request.prompt) }

    fun streamBoard(request: BoardRequest): Flow<BoardEvent> = buildFlow(request.prompt)

    fun compose(request: ComposeRequest): Flow<BoardEvent> = buildFlow(request.prompt)

    /** Words of [q] completed from the open folder's file names. */
    suspend fun suggest(q: String): List<String> = runInterruptible(Dispatchers.IO) {
        val files = files()
        files.map { it.name }.filter { q.isBlank() || it.contains(q, ignoreCase = true) }.distinct().take(20)
    }

    /** What a text asks for: its words, the files they name, and the AI's reading as a note. */
    suspend fun understand(request: IntentRequest): Map<String, Any> = runInterruptible(Dispatchers.IO) {
        val words = words(request.text)
        mapOf(
            "words" to words,
            "files" to matching(words).map { relative(it) },
            "note" to model.chat("Say what this SuperCanvas request asks for: ${request.text}"),
        )
    }

    /** A revision: the scene's items kept, the instruction's matches added, the AI's answer as note. */
    fun revise(request: ReviseRequest): Flow<BoardEvent> = flow {
        emit(BoardEvent("started", text = request.instruction))
        val kept = request.scene?.get("items")?.let { Json.mapper.convertValue(it, Array<BoardItem>::class.java).toList() }.orEmpty()
        val added = layout(matching(words(request.instruction)), kept.size).filter { add -> kept.none { it.ref == add.ref } }
        added.forEach { emit(BoardEvent("item", item = it)) }
        val note = model.chat("Revise this board (${kept.size} items) as asked: ${request.instruction}")
        emit(BoardEvent("note", text = note))
        emit(BoardEvent("board", board = Board(request.scene?.get("title")?.asString() ?: request.instruction, kept + added, note)))
        emit(BoardEvent("done"))
    }.flowOn(Dispatchers.IO)

    /** The named layout presets the canvas arranges items by. */
    fun listLayouts(): List<Map<String, Any>> = listOf(
        mapOf("id" to "grid", "name" to "Grid", "columns" to COLUMNS),
        mapOf("id" to "column", "name" to "Column", "columns" to 1),
        mapOf("id" to "row", "name" to "Row", "columns" to Int.MAX_VALUE),
    )

    /** A board laid out from a scene's texts, one note item each. */
    fun boardScene(request: BoardSceneRequest): Board = Board(
        request.title,
        request.items.mapIndexed { i, text -> BoardItem("note", text, (i % COLUMNS) * CELL_W, (i / COLUMNS) * CELL_H) },
        "",
    )

    private fun buildFlow(prompt: String): Flow<BoardEvent> = flow {
        emit(BoardEvent("started", text = prompt))
        val items = layout(matching(words(prompt)), 0)
        items.forEach { emit(BoardEvent("item", item = it)) }
        val note = ask(prompt, items)
        emit(BoardEvent("note", text = note))
        emit(BoardEvent("board", board = Board(prompt, items, note)))
        emit(BoardEvent("done"))
    }.flowOn(Dispatchers.IO)

    private fun build(prompt: String): Board {
        val items = layout(matching(words(prompt)), 0)
        return Board(prompt, items, ask(prompt, items))
    }

    private fun ask(prompt: String, items: List<BoardItem>): String =
        model.chat("Make a SuperCanvas board for: $prompt. Files found: ${items.joinToString { it.text }}")

    private fun layout(files: List<Path>, start: Int): List<BoardItem> = files.mapIndexed { n, file ->
        val i = start + n
        BoardItem("file", file.name, (i % COLUMNS) * CELL_W, (i / COLUMNS) * CELL_H, relative(file))
    }

    private fun words(text: String): List<String> =
        text.lowercase().split(Regex("[^a-z0-9_]+")).filter { it.length >= 3 }.distinct()

    private fun matching(words: List<String>): List<Path> =
        if (words.isEmpty()) emptyList()
        else files().filter { f -> words.any { f.name.lowercase().contains(it) } }.take(MAX_ITEMS)

    private fun relative(file: Path): String = root()?.relativize(file)?.toString() ?: file.toString()

    /** The open folder's files, hidden folders and build output left out; none when no folder is open. */
    private fun files(): List<Path> {
        val root = root() ?: return emptyList()
        return Files.walk(root).use { paths ->
            paths.filter { it.isRegularFile() && root.relativize(it).none { part -> part.name.startsWith(".") || part.name in SKIPPED } }
                .limit(MAX_FILES).toList()
        }
    }

    private companion object {
        const val COLUMNS = 4
        const val CELL_W = 240
        const val CELL_H = 160
        const val MAX_ITEMS = 24
        const val MAX_FILES = 20_000L
        val SKIPPED = setOf("node_modules", "target", "build", "dist")
    }
}
