package app.routes

import com.altatix.client.request.AgentNoteDraftRequest
import com.altatix.client.request.AgentNoteRequest
import com.altatix.dashboard.DashboardRange
import dev.langchain4j.model.chat.ChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path

/** The agent dashboard's error, with the same code, message and status as ModelException. */
typealias DashboardRequestException = ModelException

data class AgentNotes(val text: String, val savedAt: Long?)

/** The agent dashboard's notes, one text kept in a file under the data folder. */
class NotesService(private val file: Path) {
    suspend fun fetch(): AgentNotes = withContext(Dispatchers.IO) {
        if (Files.exists(file)) AgentNotes(Files.readString(file), Files.getLastModifiedTime(file).toMillis()) else AgentNotes("", null)
    }

    suspend fun save(request: AgentNoteRequest): AgentNotes = withContext(Dispatchers.IO) {
        Files.createDirectories(file.parent)
        Files.writeString(file, request.text)
        AgentNotes(request.text, Files.getLastModifiedTime(file).toMillis())
    }
}

/** A reading of the agent dashboard: the model's note on the saved notes and filters. */
class ReadingService(private val notes: NotesService, private val model: ChatModel) {
    @Volatile private var last: Map<String, Any?>? = null

    fun load(range: DashboardRange, agent: String?, pkg: String?): Map<String, Any?> = last ?: mapOf("note" to null)

    suspend fun generate(range: DashboardRange, agent: String?, pkg: String?, prompt: String?): Map<String, Any?> {
        val text = notes.fetch().text
        val note = runInterruptible(Dispatchers.IO) { model.chat("${prompt ?: "Read the agent dashboard."}\nagent=$agent package=$pkg range=$range\n$text") }
        return mapOf("note" to note, "agent" to agent, "package" to pkg).also { last = it }
    }
}

/** A draft of a note, written by the model from the saved notes (DraftService names the bug review's DraftStore). */
class NoteDraftService(private val notes: NotesService, private val model: ChatModel) {
    suspend fun draft(range: DashboardRange, agent: String?, pkg: String?, request: AgentNoteDraftRequest): Map<String, Any?> {
        val text = notes.fetch().text
        val note = runInterruptible(Dispatchers.IO) { model.chat("${request.prompt ?: "Draft a note for the agent dashboard."}\nagent=$agent package=$pkg\n$text") }
        return mapOf("draft" to note)
    }
}

/** Which corrections were read: the agent sessions they come from are not in this build, so none. */
class CorrectionsService {
    fun markRead(range: DashboardRange, agent: String?, pkg: String?, limit: Int): Map<String, Any?> = mapOf("read" to 0)
}

/** The agent cards need the agents' session logs, whose source this build does not have. */
private fun noAgentData(): Nothing =
    throw ModelException("DASHBOARD_NO_AGENT_DATA", "Agent session data is not available in this build.", 501)

fun DashboardService.overview(range: DashboardRange, agent: String?, packageFilter: String?): Any = noAgentData()
fun DashboardService.errors(range: DashboardRange, agent: String?, packageFilter: String?): Any = noAgentData()
fun DashboardService.layers(range: DashboardRange, agent: String?, packageFilter: String?): Any = noAgentData()
fun DashboardService.survival(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?): Any = noAgentData()
fun DashboardService.editFailures(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?): Any = noAgentData()
fun DashboardService.activity(range: DashboardRange, agent: String?, packageFilter: String?): Any = noAgentData()
fun DashboardService.rhythm(range: DashboardRange, agent: String?, packageFilter: String?): Any = noAgentData()
fun DashboardService.questions(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?): Any = noAgentData()
fun DashboardService.files(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?): Any = noAgentData()
fun DashboardService.packages(range: DashboardRange, agent: String?): Any = noAgentData()
fun DashboardService.cost(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?): Any = noAgentData()
fun DashboardService.tools(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?): Any = noAgentData()
fun DashboardService.commands(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?): Any = noAgentData()
fun DashboardService.prompts(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?): Any = noAgentData()
fun DashboardService.corrections(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?): Any = noAgentData()
fun DashboardService.compareRange(base: String, head: String): Any = noAgentData()
