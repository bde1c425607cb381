package app.routes

import com.altatix.client.request.TestUseCaseChatRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.request.TestUseCaseEditRequest
import com.altatix.client.response.TestScreen
import com.altatix.client.response.TestUseCaseChatResponse
import com.altatix.client.response.TestUseCaseResponse
import dev.langchain4j.model.chat.ChatModel
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * A project's use cases, kept as `<project>/use-cases.json`: written by hand, talked over with the
 * AI model, and proposed from what the test pilot has really seen of the app (the pages of its last
 * web explore, its sign-in page).
 */
class UseCaseService(private val store: TestProjectStore, private val model: ChatModel) {

    suspend fun listUseCases(projectId: String): List<TestUseCaseResponse> = withContext(Dispatchers.IO) {
        store.findProject(projectId)
        read(projectId)
    }

    /** Adds a use case ([TestUseCaseEditRequest.id] null), changes one, or deletes it; answers them all. */
    suspend fun editUseCase(projectId: String, request: TestUseCaseEditRequest): List<TestUseCaseResponse> = withContext(Dispatchers.IO) {
        store.findProject(projectId)
        val useCases = read(projectId)
        val steps = request.steps.map { it.trim() }.filter { it.isNotEmpty() }
        val id = request.id
        val changed = if (id == null) {
            if (request.delete) throw RunException(400, "Name the use case to delete.")
            val title = request.title?.trim().orEmpty().ifEmpty { throw RunException(400, "A use case needs a title.") }
            useCases + TestUseCaseResponse(UUID.randomUUID().toString().take(8), title, steps, DRAFT)
        } else {
            val old = useCases.firstOrNull { it.id == id } ?: throw RunException(404, "This project has no use case $id.")
            if (request.delete) {
                useCases - old
            } else {
                // What the request leaves out stays as it was.
                val title = request.title?.trim()?.ifEmpty { null } ?: old.title
                useCases.map { if (it.id == id) it.copy(title = title, steps = steps.ifEmpty { old.steps }) else it }
            }
        }
        write(projectId, changed)
    }

    /** The model's reply to the tester's message, given the project's use cases to talk about. */
    suspend fun chatUseCase(projectId: String, request: TestUseCaseChatRequest): TestUseCaseChatResponse {
        val message = request.message.trim()
        if (message.isEmpty()) throw RunException(400, "Write a message.")
        val useCases = listUseCases(projectId)
        // The message comes first: it is what the model is asked; the use cases are its context.
        val prompt = "$message\n\nThe app's use cases:\n" + describe(useCases)
        val reply = runInterruptible(Dispatchers.IO) { model.chat(prompt) }
        return TestUseCaseChatResponse(reply, useCases)
    }

    /** Marks use cases [TestUseCaseConfirmRequest.ids] confirmed: the tester agrees they are what the app does. */
    suspend fun confirmUseCase(projectId: String, request: TestUseCaseConfirmRequest): List<TestUseCaseResponse> = withContext(Dispatchers.IO) {
        store.findProject(projectId)
        if (request.ids.isEmpty()) throw RunException(400, "Name the use cases to confirm.")
        val useCases = read(projectId)
        val unknown = request.ids - useCases.map { it.id }.toSet()
        if (unknown.isNotEmpty()) throw RunException(404, "This project has no use case ${unknown.joinToString()}.")
        write(projectId, useCases.map { if (it.id in request.ids) it.copy(state = CONFIRMED) else it })
    }

    /**
     * Proposes use cases from what is known for real: signing in when the setup names a sign-in
     * page, and visiting each page the last web explore reached. Titles the project already has are
     * left out; the model's view of the pages is kept as each proposal's note.
     */
    suspend fun planUseCases(projectId: String): List<TestUseCaseResponse> {
        store.findProject(projectId)
        val (useCases, scan, setup) = withContext(Dispatchers.IO) {
            Triple(read(projectId), lastScan(store, projectId), store.readSetup(projectId))
        }
        val found = mutableListOf<Pair<String, List<String>>>()
        setup.web.signInUrl?.let { url -> found += "Sign in" to listOfNotNull("Open $url", setup.web.username?.let { "Sign in as $it" }) }
        scan?.screens.orEmpty().filter { it.title.isNotBlank() }.distinctBy { it.title }.forEach { screen ->
            found += "Visit ${screen.title}" to listOf("Open ${screen.url}", "See \"${screen.title}\"")
        }
        if (found.isEmpty()) throw RunException(409, "Run a web explore first: use cases are proposed from the pages it reached.")
        val known = useCases.map { it.title.lowercase() }.toSet()
        val fresh = found.filter { it.first.lowercase() !in known }
        if (fresh.isEmpty()) return useCases
        val prompt = "Propose use cases of the app at ${scan?.origin ?: setup.web.origin} from these pages:\n" +
            fresh.joinToString("\n") { (title, steps) -> "- $title: ${steps.joinToString("; ")}" }
        val note = runInterruptible(Dispatchers.IO) { model.chat(prompt) }
        val proposed = fresh.map { (title, steps) -> TestUseCaseResponse(UUID.randomUUID().toString().take(8), title, steps, PROPOSED, note) }
        return withContext(Dispatchers.IO) { write(projectId, useCases + proposed) }
    }

    private fun describe(useCases: List<TestUseCaseResponse>): String =
        if (useCases.isEmpty()) "(none yet)"
        else useCases.joinToString("\n") { "- ${it.title} (${it.state})" + if (it.steps.isEmpty()) "" else ": " + it.steps.joinToString("; ") }

    private fun read(projectId: String): List<TestUseCaseResponse> =
        TestPilotFiles.read(store.home(projectId).resolve(FILE), Array<TestUseCaseResponse>::class.java)?.toList().orEmpty()

    private fun write(projectId: String, useCases: List<TestUseCaseResponse>): List<TestUseCaseResponse> =
        useCases.also { TestPilotFiles.write(store.home(projectId).resolve(FILE), it) }

    private companion object {
        const val FILE = "use-cases.json"
        const val DRAFT = "draft"
        const val PROPOSED = "proposed"
        const val CONFIRMED = "confirmed"
    }
}

/**
 * Whether [screen] shows the use case titled [title]: one of the title's telling words (not the
 * common ones every title has) is in the page's title or address.
 */
internal fun walks(title: String, screen: TestScreen): Boolean {
    val page = "${screen.title} ${screen.url}".lowercase()
    return title.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
        .filter { it.length >= 3 && it !in COMMON_WORDS }
        .any { it in page }
}

private val COMMON_WORDS = setOf("the", "and", "for", "with", "from", "into", "page", "pages", "visit", "open", "see", "view", "user", "can")
