package app.routes

import com.altatix.automator.run.Viewport
import com.altatix.automator.spec.ScreenFrame
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestChatConfirmRequest
import com.altatix.client.request.TestChatMessageRequest
import com.altatix.client.request.TestChatStartRequest
import com.altatix.client.request.TestChatWatchRequest
import com.altatix.client.response.TestChatLine
import com.altatix.client.response.TestChatResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.findbugs.run.CheckStatus
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Test chats: a person talks with the AI model about one test of a project's app. The chat's flow
 * is the last message that was a web flow (the Maestro-style commands find-bugs' web flows take);
 * it runs in headless Chromium through [runner], is kept as a test case through [testCases], and a
 * live page ([browser], one per chat) shows the app while they talk. Each chat is kept in memory and
 * as `<project>/chats/<id>.json`, its run pictures in `<project>/chats/<id>/`.
 */
class TestChatService(
    private val store: TestProjectStore,
    private val testCases: TestCaseService,
    private val runner: SpecRunner,
    private val model: ChatModel,
    private val browser: () -> BrowserSession,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val chats = ConcurrentHashMap<String, MutableStateFlow<TestChatResponse>>()
    private val runs = ConcurrentHashMap<String, Job>()
    private val pages = ConcurrentHashMap<String, BrowserSession>()
    // Opening Chromium takes seconds: the screen socket and a watch must not both open one for a chat.
    private val pagesLock = Mutex()

    /** Opens a chat on [project]; its first message is the request's, answered by the model. */
    suspend fun start(project: String, request: TestChatStartRequest): TestChatResponse {
        val owner = store.findProject(project)
        val text = request.message.trim().ifEmpty { throw RunException(400, "A chat starts with a message.") }
        val target = request.target?.trim()?.ifEmpty { null }?.also(::requireWebUrl)
        val chat = TestChatResponse(UUID.randomUUID().toString().take(8), owner.id, OPEN, emptyList(), flow = flowIn(text), url = target)
        val answered = chat.copy(messages = listOf(line(USER, text), line(ASSISTANT, answer(chat, owner.name, text))))
        withContext(Dispatchers.IO) { TestPilotFiles.write(chatFile(answered), answered) }
        chats[answered.id] = MutableStateFlow(answered)
        return answered
    }

    suspend fun get(id: String): TestChatResponse = withContext(Dispatchers.IO) { chat(id).value }

    /** Adds the person's message and the model's answer; a message that is a web flow becomes the chat's flow. */
    suspend fun sendMessage(id: String, request: TestChatMessageRequest): TestChatResponse {
        val chat = openChat(id)
        val text = request.text.trim().ifEmpty { throw RunException(400, "The message is empty.") }
        val reply = answer(chat, store.findProject(chat.project).name, text)
        return withContext(Dispatchers.IO) {
            update(id) { it.copy(messages = it.messages + line(USER, text) + line(ASSISTANT, reply), flow = flowIn(text) ?: it.flow) }
        }
    }

    /** Keeps the chat's flow as a test case (the same case on a later confirm): 409 while it has none. */
    suspend fun confirm(id: String, request: TestChatConfirmRequest): TestChatResponse {
        val chat = get(id)
        val flow = chat.flow ?: throw RunException(409, "The chat has no flow yet: send the flow's commands first.")
        val name = request.name?.trim()?.ifEmpty { null }
            ?: chat.messages.first { it.role == USER }.text.lineSequence().first().take(NAME_LENGTH).trim()
        val case = testCases.saveTestCase(chat.project, TestCaseRequest(name, flow), chat.testCase)
        return withContext(Dispatchers.IO) { update(id) { it.copy(testCase = case.id) } }
    }

    /**
     * Starts the chat's flow in Chromium and returns at once: the run's steps arrive on [observe]
     * and in [TestChatResponse.lastRun]. A flow without a `url:` header starts at the project's origin;
     * it starts with the project's kept sign-in, as a case's run does.
     */
    suspend fun rerun(id: String): TestChatResponse = withContext(Dispatchers.IO) {
        val chat = openChat(id)
        val flow = chat.flow ?: throw RunException(409, "The chat has no flow to run yet: send the flow's commands first.")
        val yaml = testCases.runnable(chat.project, flow)
        val project = store.findProject(chat.project)
        val dir = chatDir(chat)
        synchronized(runs) {
            // A run that has told its end is over, even while its coroutine winds down.
            if (runs[id]?.isActive == true && chat(id).value.state == RUNNING) throw RunException(409, "The chat's flow is running already.")
            val run = TestRunResponse(UUID.randomUUID().toString().take(8), chat.testCase, chat.project, "chat", RUNNING, System.currentTimeMillis())
            val started = update(id) { it.copy(state = RUNNING, lastRun = run) }
            runs[id] = scope.launch { runFlow(id, SpecRun(run.id, "chat $id", Path.of(project.root), dir, yaml, signIn = store.home(chat.project).resolve(ProjectApi.SIGN_IN_FILE))) }
            started
        }
    }

    private suspend fun runFlow(id: String, run: SpecRun) {
        var done: SpecEvent.Done? = null
        try {
            // The folder keeps the last run's pictures only, so every name in lastRun is the one shown.
            runInterruptible {
                if (run.pictures.isDirectory()) run.pictures.listDirectoryEntries("*.png").forEach(Files::delete)
            }
            // The run's end is told once the flow is over, after its browser has closed.
            runner.streamSpecEvents(run).collect { event ->
                when (event) {
                    is SpecEvent.Step -> updateRun(id) { it.copy(steps = it.steps + event.step.copy(picture = event.step.picture?.let(::nameOf))) }
                    is SpecEvent.Done -> done = event
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            done = SpecEvent.Done(CheckStatus.FAILED, e.message ?: e.javaClass.simpleName)
        } finally {
            settle(id, done)
        }
    }

    /** Ends the chat's run with [done]; one cut short by stop or close (even before it began) has no end of its own. */
    private fun settle(id: String, done: SpecEvent.Done? = null) = update(id) { chat ->
        val run = chat.lastRun?.takeIf { it.state == RUNNING }?.let { run ->
            done?.let { run.copy(state = it.status.name.lowercase(), error = it.error, pictures = it.pictures.map(::nameOf)) }
                ?: run.copy(state = "stopped")
        }
        chat.copy(
            state = if (chat.state == CLOSED) CLOSED else OPEN,
            lastRun = run?.copy(endedAt = System.currentTimeMillis()) ?: chat.lastRun,
        )
    }

    /** Asks the model how to mend the step that failed in the last run, and adds its answer: 409 without one. */
    suspend fun fix(id: String): TestChatResponse {
        val chat = openChat(id)
        val failed = chat.lastRun?.steps?.lastOrNull { it.status == "FAILED" }
            ?: throw RunException(409, "The last run has no failing step to fix.")
        val question = "Step ${failed.index} of the flow failed: `${failed.command}`: ${failed.error}. " +
            "How should the flow change so that it passes?\n\n${chat.flow.orEmpty()}"
        val reply = answer(chat, store.findProject(chat.project).name, question)
        return withContext(Dispatchers.IO) { update(id) { it.copy(messages = it.messages + line(ASSISTANT, reply)) } }
    }

    /** Points the chat's live page at [TestChatWatchRequest.url], opening Chromium on first need. */
    suspend fun watch(id: String, request: TestChatWatchRequest): TestChatResponse {
        val chat = openChat(id)
        val url = request.url.trim().also(::requireWebUrl)
        livePage(chat, url)
        return withContext(Dispatchers.IO) { update(id) { it.copy(url = url) } }
    }

    /** Stops the chat's running flow, if one runs, and returns once it has stopped. */
    suspend fun stop(id: String) {
        get(id)
        runs[id]?.cancelAndJoin() ?: return
        withContext(Dispatchers.IO) { settle(id) }
    }

    /** Stops the run, closes the live page's browser and marks the chat closed. */
    suspend fun close(id: String) {
        stop(id)
        pagesLock.withLock { pages.remove(id) }?.let { page ->
            page.awaitClosed()
            page.close()
        }
        withContext(Dispatchers.IO) { update(id) { it.copy(state = CLOSED) } }
    }

    /** The chat now and after each change, until it is closed. */
    fun observe(id: String): Flow<TestChatResponse> =
        flow { emitAll(chat(id)) }.transformWhile { emit(it); it.state != CLOSED }.flowOn(Dispatchers.IO)

    /** A picture of the chat's last run: a `.png` name of the chat's folder, null when there is none. */
    fun pathFor(id: String, name: String): Path? {
        if (!PICTURE.matches(name)) return null
        return chatDir(chat(id).value).resolve(name).takeIf { it.isRegularFile() }
    }

    /** The live page's pictures with its address and size, opening the page on first need. */
    fun frames(id: String): Flow<ScreenFrame> = flow {
        val chat = chat(id).value
        // A closed chat's page stays closed.
        if (chat.state == CLOSED) return@flow
        val page = livePage(chat, null)
        emitAll(page.screenFrames())
    }.flowOn(Dispatchers.IO)

    /** The chat's page, opened at [url] (else the chat's page, else the project's origin), or moved to [url]. */
    private suspend fun livePage(chat: TestChatResponse, url: String?): BrowserSession = pagesLock.withLock {
        pages[chat.id]?.let { page ->
            if (url != null) page.navigate(url)
            return@withLock page
        }
        val page = browser()
        try {
            page.open(url ?: chat.url ?: store.origin(chat.project), Viewport(1280, 800), 1.0)
        } catch (e: BrowserStartException) {
            page.close()
            throw RunException(503, e.message)
        }
        pages[chat.id] = page
        page
    }

    /** The model's answer to [text], with the chat so far as the conversation. */
    private suspend fun answer(chat: TestChatResponse, projectName: String, text: String): String {
        val messages = buildList<ChatMessage> {
            add(
                SystemMessage.from(
                    "You help write a web test of the app $projectName as a flow of Maestro-style commands " +
                        "(launchApp, tapOn, inputText, pressKey, assertVisible, assertNotVisible, back, scroll, takeScreenshot). " +
                        "The flow so far:\n${chat.flow ?: "(none yet)"}",
                ),
            )
            chat.messages.forEach { add(if (it.role == USER) UserMessage.from(it.text) else AiMessage.from(it.text)) }
            add(UserMessage.from(text))
        }
        return runInterruptible(Dispatchers.IO) { model.chat(messages).aiMessage().text() }
    }

    /** The chat [id], from memory or its file: 404 when there is none. */
    private fun chat(id: String): MutableStateFlow<TestChatResponse> {
        chats[id]?.let { return it }
        val saved = if (!ID.matches(id)) null else store.homes().firstNotNullOfOrNull { home ->
            TestPilotFiles.read(home.resolve(CHATS).resolve("$id.json"), TestChatResponse::class.java)
        }
        saved ?: throw RunException(404, "There is no test chat $id.")
        return chats.computeIfAbsent(id) { MutableStateFlow(saved) }
    }

    /** The chat, when it still takes messages, runs and pages: 409 once closed. */
    private suspend fun openChat(id: String): TestChatResponse =
        get(id).also { if (it.state == CLOSED) throw RunException(409, "The chat is closed.") }

    /** Changes the chat and writes it, one change at a time, so every observer sees each state. */
    private fun update(id: String, change: (TestChatResponse) -> TestChatResponse): TestChatResponse {
        val state = chat(id)
        synchronized(state) {
            val changed = change(state.value)
            TestPilotFiles.write(chatFile(changed), changed)
            state.value = changed
            return changed
        }
    }

    private fun updateRun(id: String, change: (TestRunResponse) -> TestRunResponse) =
        update(id) { chat -> chat.copy(lastRun = chat.lastRun?.let(change)) }

    /**
     * [text] when it is a flow a web flow takes: YAML whose lists hold only the commands the
     * browser runs (an optional header such as `url:` before them); else null.
     */
    private fun flowIn(text: String): String? {
        val documents = documentsOf(text) ?: return null
        if (documents.any { it.isValueNode && !it.isNull }) return null
        val commands = documents.filter { it.isArray }.flatMap { it.toList() }
        val names = commands.map { command ->
            when {
                command.isString -> command.asString()
                command.isObject && command.size() == 1 -> command.properties().first().key
                else -> return null
            }
        }
        return text.takeIf { names.isNotEmpty() && names.all { it in COMMANDS } }
    }

    // Jackson reads a text that opens with a list as that list's items, not as one document: an
    // empty first document keeps each document whole.
    private fun documentsOf(text: String): List<JsonNode>? =
        runCatching { yaml.readerFor(JsonNode::class.java).readValues<JsonNode>("{}\n---\n$text").readAll().drop(1) }.getOrNull()

    private fun chatFile(chat: TestChatResponse): Path = store.home(chat.project).resolve(CHATS).resolve("${chat.id}.json")

    private fun chatDir(chat: TestChatResponse): Path = store.home(chat.project).resolve(CHATS).resolve(chat.id)

    /** The live page shows the app's pages only: http(s) addresses, not files. */
    private fun requireWebUrl(url: String) {
        if (!WEB_URL.matches(url)) throw RunException(400, "The page to show is an http(s) address: $url is not.")
    }

    private fun line(role: String, text: String) = TestChatLine(role, text, System.currentTimeMillis())

    private fun nameOf(picture: String): String = Path.of(picture).fileName.toString()

    private companion object {
        const val USER = "user"
        const val ASSISTANT = "assistant"
        const val OPEN = "open"
        const val RUNNING = "running"
        const val CLOSED = "closed"
        const val CHATS = "chats"
        const val NAME_LENGTH = 60
        val ID = Regex("[A-Za-z0-9_-]{1,64}")
        val PICTURE = Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*\\.png")
        val WEB_URL = Regex("https?://[^\\s/]+.*", RegexOption.IGNORE_CASE)

        // The commands SpecRunner's web flows run.
        val COMMANDS = setOf(
            "launchApp", "openLink", "tapOn", "inputText", "pressKey", "assertVisible", "assertNotVisible",
            "back", "scroll", "takeScreenshot", "waitForAnimationToEnd",
        )
        val yaml: YAMLMapper = YAMLMapper.builder().build()
    }
}
