package app.routes

import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestScanResponse
import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/** SKELETON: web explores, which walk the app's pages in Chromium. */
class WebExploreService(
    private val store: TestProjectStore,
    private val testCases: TestCaseService,
    private val useCases: UseCaseService,
    private val model: ChatModel,
) {
    suspend fun listScans(projectId: String): List<TestScanResponse> = TODO()
    suspend fun startWebExplore(projectId: String, target: String?): TestScanResponse = TODO()
    suspend fun stopWebExplore(projectId: String): Unit = TODO()
    suspend fun resumeWebExplore(projectId: String): TestScanResponse = TODO()
    suspend fun planWebExplore(projectId: String): Map<String, Any?> = TODO()
    suspend fun lastWebExplore(projectId: String): TestScanResponse? = TODO()
    suspend fun getScan(projectId: String, scanId: String): TestScanResponse = TODO()
    suspend fun getScreenshot(projectId: String, scanId: String, index: Int): Path? = TODO()
    suspend fun getStepFile(projectId: String, scanId: String, file: String): Path? = TODO()
    fun events(projectId: String): Flow<TestScanResponse> = TODO()
    suspend fun generateTests(projectId: String, request: TestGenerateRequest): List<TestCaseResponse> = TODO()
}
