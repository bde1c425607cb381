package app.routes

import com.altatix.automator.spec.ScreenFrame
import com.altatix.client.request.TestChatConfirmRequest
import com.altatix.client.request.TestChatMessageRequest
import com.altatix.client.request.TestChatStartRequest
import com.altatix.client.request.TestChatWatchRequest
import com.altatix.client.response.TestChatResponse
import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/** SKELETON: test chats: talk with the AI model about a test, run its flow, watch the page live. */
class TestChatService(
    private val store: TestProjectStore,
    private val testCases: TestCaseService,
    private val runner: SpecRunner,
    private val model: ChatModel,
    private val browser: () -> BrowserSession,
) {
    suspend fun start(project: String, request: TestChatStartRequest): TestChatResponse = TODO()
    suspend fun get(id: String): TestChatResponse = TODO()
    suspend fun sendMessage(id: String, request: TestChatMessageRequest): TestChatResponse = TODO()
    suspend fun confirm(id: String, request: TestChatConfirmRequest): TestChatResponse = TODO()
    suspend fun rerun(id: String): TestChatResponse = TODO()
    suspend fun fix(id: String): TestChatResponse = TODO()
    suspend fun watch(id: String, request: TestChatWatchRequest): TestChatResponse = TODO()
    suspend fun stop(id: String): Unit = TODO()
    suspend fun close(id: String): Unit = TODO()
    fun observe(id: String): Flow<TestChatResponse> = TODO()
    fun pathFor(id: String, name: String): Path? = TODO()
    fun frames(id: String): Flow<ScreenFrame> = TODO()
}
