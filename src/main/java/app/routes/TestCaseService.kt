package app.routes

import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * A project's test cases: web flows (the commands find-bugs' web flows take) kept as
 * `<project>/cases/<id>.json`, their runs in headless Chromium through [runner], and their pictures.
 */
class TestCaseService(private val store: TestProjectStore, private val runner: SpecRunner, private val model: ChatModel) {

    suspend fun listTestCases(projectId: String): List<TestCaseResponse> = withContext(Dispatchers.IO) {
        TestPilotFiles.list(store.home(projectId).resolve(CASES), TestCaseResponse::class.java).sortedBy { it.createdAt }
    }

    /** Adds a case, or changes case [id]; the flow must be one a web flow takes. */
    suspend fun saveTestCase(projectId: String, request: TestCaseRequest, id: String? = null): TestCaseResponse = withContext(Dispatchers.IO) {
        store.findProject(projectId)
        if (request.name.isBlank()) throw RunException(400, "A test case needs a name.")
        if (request.flow.isBlank()) throw RunException(400, "A test case needs a flow.")
        val now = System.currentTimeMillis()
        val old = id?.let { findTestCase(it) }
        val case = old?.copy(name = request.name, flow = request.flow, useCase = request.useCase ?: old.useCase, updatedAt = now)
            ?: TestCaseResponse(UUID.randomUUID().toString().take(8), projectId, request.name, request.flow, request.useCase, now, now)
        TestPilotFiles.write(caseFile(projectId, case.id), case)
        case
    }

    /** The case [id] of any project: 404 when there is none. */
    suspend fun findTestCase(id: String): TestCaseResponse = withContext(Dispatchers.IO) {
        store.homes().firstNotNullOfOrNull { home ->
            if (ID.matches(id)) TestPilotFiles.read(home.resolve(CASES).resolve("$id.json"), TestCaseResponse::class.java) else null
        } ?: throw RunException(404, "There is no test case $id.")
    }

    suspend fun deleteTestCase(id: String) = withContext(Dispatchers.IO) {
        val case = findTestCase(id)
        Files.deleteIfExists(caseFile(case.project, id))
        Unit
    }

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

    private fun caseFile(projectId: String, id: String): Path = store.home(projectId).resolve(CASES).resolve("$id.json")

    private companion object {
        const val CASES = "cases"
        val ID = Regex("[A-Za-z0-9_-]{1,64}")
    }
}
