package app.routes

import com.altatix.client.Json
import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.canvas.model.CanvasCreate
import com.altatix.supercanvas.canvas.model.CanvasSave
import com.altatix.supercanvas.scene.CanvasSceneRequest
import com.altatix.supercanvas.scene.SceneBoardRequest
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.UUID
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode
import kotlinx.coroutines.flow.MutableStateFlow

/** A saved SuperCanvas board: its scene is the canvas's own JSON, kept as the client sent it. */
data class CanvasBoard(val id: String, val name: String, val scene: JsonNode?, val assets: List<String> = emptyList(), val updated: Long)

/** A stored asset's bytes and media type. */
class CanvasAsset(val bytes: ByteArray, val mediaType: String)

/** A starting scene for a new board. */
data class CanvasTemplate(val id: String, val name: String, val scene: JsonNode)

/**
 * SuperCanvas boards, templates and assets under [dir] (one JSON file a board, one file an asset
 * with its media type beside it); writes run one at a time through the [TransactionRunner] lock.
 */
class CanvasBoardStore(private val dir: Path) : TransactionRunner() {
    private val boards = dir.resolve("boards")
    private val assets = dir.resolve("assets")

    fun listTemplates(): List<CanvasTemplate> = TEMPLATES

    /** Goes up at each change of what is listed here: the events feed lists it again then. */
    val revision = MutableStateFlow(0L)

    suspend fun listBoards(): List<CanvasBoard> = io {
        if (!boards.exists()) emptyList()
        else boards.listDirectoryEntries("*.json").map { read(it) }.sortedByDescending { it.updated }
    }

    /** A new board, its scene from the request or else from the named template. */
    suspend fun createBoard(create: CanvasCreate): CanvasBoard {
        val scene = create.scene ?: create.template?.let { t -> TEMPLATES.firstOrNull { it.id == t }?.scene
            ?: throw HttpStatusException(404, "There is no template $t.") }
        return transaction { write(CanvasBoard(newId(), create.name, scene, updated = System.currentTimeMillis())) }
    }

    suspend fun createBoardScene(request: CanvasSceneRequest): CanvasBoard =
        createBoard(CanvasCreate(request.name, scene = request.scene))

    suspend fun createBoardFromScene(request: SceneBoardRequest): CanvasBoard =
        createBoard(CanvasCreate(request.name, scene = request.board))

    suspend fun getBoard(id: String): CanvasBoard = io { read(file(id)) }

    suspend fun saveBoard(id: String, save: CanvasSave): CanvasBoard = transaction {
        val board = io { read(file(id)) }
        write(board.copy(name = save.name ?: board.name, scene = save.scene ?: board.scene, updated = System.currentTimeMillis()))
    }

    /** Deletes the board and the assets it holds. */
    suspend fun deleteBoard(id: String) = transaction {
        val board = io { read(file(id)) }
        io {
            board.assets.forEach { assets.resolve(it).deleteIfExists(); assets.resolve("$it.type").deleteIfExists() }
            file(id).deleteIfExists()
        }.also { revision.value++ }
    }

    suspend fun addAsset(id: String, upload: CanvasAssetUpload): Map<String, String> = transaction {
        val board = io { read(file(id)) }
        val bytes = try {
            Base64.getDecoder().decode(upload.data.substringAfter("base64,"))
        } catch (e: IllegalArgumentException) {
            throw HttpStatusException(400, "The asset is not base64.")
        }
        val assetId = newId()
        io {
            assets.createDirectories()
            assets.resolve(assetId).writeBytes(bytes)
            assets.resolve("$assetId.type").writeText(upload.mediaType)
        }
        write(board.copy(assets = board.assets + assetId, updated = System.currentTimeMillis()))
        mapOf("id" to assetId, "url" to "/api/supercanvas/assets/$assetId")
    }

    suspend fun getAsset(id: String): CanvasAsset = io {
        val file = assets.resolve(checked(id))
        if (!file.exists()) throw HttpStatusException(404, "There is no asset $id.")
        CanvasAsset(file.readBytes(), assets.resolve("$id.type").readText())
    }

    private suspend fun write(board: CanvasBoard): CanvasBoard = io {
        boards.createDirectories()
        file(board.id).writeText(Json.mapper.writeValueAsString(board))
        revision.value++
        board
    }

    private fun read(file: Path): CanvasBoard {
        if (!file.exists()) throw HttpStatusException(404, "That board is not here.")
        return Json.mapper.readValue(file.readText(), CanvasBoard::class.java)
    }

    private fun file(id: String): Path = boards.resolve("${checked(id)}.json")

    /** Ids are ours (UUIDs): anything else could reach outside [dir]. */
    private fun checked(id: String): String =
        id.takeIf { it.matches(Regex("[0-9a-f-]{36}")) } ?: throw HttpStatusException(404, "There is no $id.")

    private fun newId() = UUID.randomUUID().toString()

    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }

    private companion object {
        fun scene(vararg notes: String): JsonNode = Json.mapper.valueToTree(mapOf("items" to notes.mapIndexed { i, text ->
            mapOf("kind" to "note", "text" to text, "x" to (i % 3) * 240, "y" to (i / 3) * 160)
        }))

        val TEMPLATES = listOf(
            CanvasTemplate("blank", "Blank", scene()),
            CanvasTemplate("architecture", "Architecture", scene("Clients", "Services", "Storage")),
            CanvasTemplate("flow", "Flow", scene("Start", "Step", "End")),
            CanvasTemplate("retro", "Retrospective", scene("Went well", "To improve", "Actions")),
        )
    }
}
