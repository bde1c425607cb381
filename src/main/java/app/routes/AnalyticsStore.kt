/*
 * Keeps analytics records as JSON files on disk. A generic store maps each id to one file in a
 * folder, and the question, result and dashboard repositories each wrap their own store. Each
 * repository call checks existence or input first and then writes the whole record back through
 * the store on the IO dispatcher. Unknown or malformed ids surface as HttpStatusException 404, and
 * a blank title or SQL as 400.
 */
package app.routes

import com.altatix.analytics.dashboard.Dashboard
import com.altatix.analytics.dashboard.DashboardCard
import com.altatix.analytics.dashboard.DashboardEdit
import com.altatix.analytics.question.Question
import com.altatix.analytics.result.LastResult
import com.altatix.client.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries

/**
 * One JSON file per record under [dir], named by its id. Writes go through a temp file and a move
 * so a crash never leaves half a record behind.
 */
class JsonFileStore<T>(private val dir: Path, private val type: Class<T>, private val what: String) {

    /**
     * Ordered by file modification time, oldest first; since put rewrites the file, an updated
     * record moves to the end.
     */
    suspend fun list(): List<T> = withContext(Dispatchers.IO) {
        // A folder that was never written reads as no records, because put creates it only on the
        // first write.
        if (!dir.exists()) emptyList()
        else dir.listDirectoryEntries("*.json").sortedBy { Files.getLastModifiedTime(it) }.map { read(it) }
    }

    /**
     * An id that fails the id pattern throws 404 here rather than returning null.
     */
    suspend fun find(id: String): T? = withContext(Dispatchers.IO) { fileOf(id).takeIf { it.exists() }?.let { read(it) } }

    suspend fun get(id: String): T = find(id) ?: throw HttpStatusException(404, "No $what $id.")

    suspend fun put(id: String, value: T): T = withContext(Dispatchers.IO) {
        Files.createDirectories(dir)
        // The temp file sits in the same folder as the target, so the move stays on one file
        // system; an existing record is replaced whole.
        val tmp = Files.createTempFile(dir, "put", ".tmp")
        Files.write(tmp, Json.mapper.writeValueAsBytes(value))
        Files.move(tmp, fileOf(id), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        value
    }

    suspend fun delete(id: String): Boolean = withContext(Dispatchers.IO) { fileOf(id).deleteIfExists() }

    private fun read(file: Path): T = Json.mapper.readValue(file.toFile(), type)

    // Ids come from the URL: anything but the store's own id shape would escape the folder.
    private fun fileOf(id: String): Path {
        // The pattern allows 1 to 64 letters, digits, underscores and hyphens, so an id such as
        // "../x" or "a.b" is refused before any path is built.
        if (!id.matches(ID)) throw HttpStatusException(404, "No $what $id.")
        return dir.resolve("$id.json")
    }

    companion object {
        private val ID = Regex("[A-Za-z0-9_-]{1,64}")
        /**
         * A UUID without its hyphens is 32 hex digits; the first 12 are kept, which always fits
         * the id pattern.
         */
        fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(12)
    }
}

/** Saved questions, in `<data>/analytics/questions`. */
class QuestionRepository(dir: Path) {
    private val store = JsonFileStore(dir, Question::class.java, "question")

    suspend fun listQuestions(): List<Question> = store.list()

    suspend fun createQuestion(input: Question): Question {
        requireSql(input)
        val id = JsonFileStore.newId()
        // Any id already in the input is replaced by the new one.
        return store.put(id, input.copy(id = id))
    }

    suspend fun getQuestion(id: String): Question = store.get(id)

    suspend fun updateQuestion(id: String, input: Question): Question {
        // Checked before the SQL, so an unknown id answers 404 even when the SQL is blank.
        store.get(id)
        requireSql(input)
        return store.put(id, input.copy(id = id))
    }

    suspend fun deleteQuestion(id: String) {
        // Unlike deleteResult and deleteDashboard, a missing record is reported as 404 here.
        if (!store.delete(id)) throw HttpStatusException(404, "No question $id.")
    }

    private fun requireSql(input: Question) {
        if (input.sql.isBlank()) throw HttpStatusException(400, "A question needs its SQL.")
    }
}

/** The last result of each question, in `<data>/analytics/results`, under the question's id. */
class ResultRepository(dir: Path, private val questions: QuestionRepository) {
    private val store = JsonFileStore(dir, LastResult::class.java, "result")

    suspend fun listResults(): List<LastResult> = store.list()

    /** Keeps [result] as [id]'s last one, replacing any earlier; the question must exist. */
    suspend fun saveResult(id: String, result: LastResult): Boolean {
        // Throws 404 when no such question exists. The result is stored under the question's own
        // id, so each question keeps one result, and ranAt falls back to now in milliseconds; it
        // returns true whenever it does not throw.
        questions.getQuestion(id)
        store.put(id, result.copy(questionId = id, ranAt = result.ranAt ?: System.currentTimeMillis()))
        return true
    }

    suspend fun deleteResult(id: String) {
        // A missing result is not an error here.
        store.delete(id)
    }
}

/** Dashboards and their cards, one file per dashboard in `<data>/analytics/dashboards`. */
class DashboardRepository(dir: Path) {
    private val store = JsonFileStore(dir, Dashboard::class.java, "dashboard")

    suspend fun listDashboards(): List<Dashboard> = store.list()

    suspend fun createDashboard(title: String): Dashboard {
        if (title.isBlank()) throw HttpStatusException(400, "A dashboard needs a title.")
        val id = JsonFileStore.newId()
        return store.put(id, Dashboard(id = id, title = title))
    }

    /** DashboardImporter's name for [createDashboard]. */
    suspend fun createFile(title: String): Dashboard = createDashboard(title)

    suspend fun getDashboard(id: String): Dashboard = store.get(id)

    suspend fun updateDashboard(id: String, edit: DashboardEdit): Dashboard {
        val board = store.get(id)
        // A null or blank title in the edit keeps the current one.
        return store.put(id, board.copy(title = edit.title?.takeIf { it.isNotBlank() } ?: board.title))
    }

    suspend fun deleteDashboard(id: String) {
        store.delete(id)
    }

    suspend fun addCard(id: String, card: DashboardCard): Dashboard {
        val board = store.get(id)
        // The card always gets a new id, whatever the caller sent, and goes at the end of the
        // list.
        return store.put(id, board.copy(cards = board.cards + card.copy(id = JsonFileStore.newId())))
    }

    suspend fun updateCard(id: String, cardId: String, card: DashboardCard): Dashboard {
        val board = store.get(id)
        if (board.cards.none { it.id == cardId }) throw HttpStatusException(404, "No card $cardId on dashboard $id.")
        // The replacement takes cardId as its id and keeps its place in the list.
        return store.put(id, board.copy(cards = board.cards.map { if (it.id == cardId) card.copy(id = cardId) else it }))
    }

    suspend fun deleteCard(id: String, cardId: String): Dashboard {
        val board = store.get(id)
        if (board.cards.none { it.id == cardId }) throw HttpStatusException(404, "No card $cardId on dashboard $id.")
        return store.put(id, board.copy(cards = board.cards.filter { it.id != cardId }))
    }
}
