package app.routes

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/** SKELETON: test cases (web flows) of a project, their runs in Chromium and their pictures. */
class TestCaseService(private val store: TestProjectStore, private val runner: SpecRunner, private val model: ChatModel) {
    suspend fun listTestCases(projectId: String): List<TestCaseResponse> = TODO()
    suspend fun saveTestCase(projectId: String, request: TestCaseRequest, id: String? = null): TestCaseResponse = TODO()
    suspend fun findTestCase(id: String): TestCaseResponse = TODO()
    suspend fun deleteTestCase(id: String): Unit = TODO()
    suspend fun runTestCase(id: String): TestRunResponse = TODO()
    suspend fun proveTestCase(id: String): TestRunResponse = TODO()
    suspend fun stopTestCase(id: String): Unit = TODO()
    suspend fun writeTestCase(id: String): Map<String, Any?> = TODO()
    suspend fun listRuns(id: String): List<TestRunResponse> = TODO()
    suspend fun tryTestCase(projectId: String, request: TestCaseRequest): TestRunResponse = TODO()
    suspend fun saveScenario(projectId: String, request: TestScenarioRequest): TestCaseResponse = TODO()
    suspend fun editPlan(projectId: String, request: TestPlanEditRequest): Map<String, Any?> = TODO()
    suspend fun getPicture(runId: String, name: String): Path? = TODO()
    fun liveRuns(): Flow<Map<String, TestRunResponse>> = TODO()
}
