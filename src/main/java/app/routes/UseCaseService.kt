package app.routes

import com.altatix.client.request.TestUseCaseChatRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.request.TestUseCaseEditRequest
import com.altatix.client.response.TestUseCaseChatResponse
import com.altatix.client.response.TestUseCaseResponse
import dev.langchain4j.model.chat.ChatModel

/** SKELETON: a project's use cases: written by hand, talked over and planned with the AI model. */
class UseCaseService(private val store: TestProjectStore, private val model: ChatModel) {
    suspend fun listUseCases(projectId: String): List<TestUseCaseResponse> = TODO()
    suspend fun editUseCase(projectId: String, request: TestUseCaseEditRequest): List<TestUseCaseResponse> = TODO()
    suspend fun chatUseCase(projectId: String, request: TestUseCaseChatRequest): TestUseCaseChatResponse = TODO()
    suspend fun confirmUseCase(projectId: String, request: TestUseCaseConfirmRequest): List<TestUseCaseResponse> = TODO()
    suspend fun planUseCases(projectId: String): List<TestUseCaseResponse> = TODO()
}
