package app.routes

import com.altatix.client.response.TestApiExploreResponse
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestExploreSummary
import com.altatix.client.response.TestScanResponse
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.http.Parameters
import java.nio.file.Path

@Suppress("TooManyFunctions")
class TestApiController(
    private val projectService: ProjectStore,
    private val testCaseService: TestCaseService,
    private val scanService: ProjectApi,
    private val apiService: UseCaseService,
    private val runService: RunService,
    private val reportService: ReportService,
    private val pathProvider: () -> Path?,
) {
    /**
     * When pathProvider yields null, no folder is open, and the request fails with 409 rather than
     * 404.
     */
    private fun requireProjectPath(): Path =
        pathProvider()
            ?: throw BadRequestException2(409, "Open a folder to test its app.")

    /** Resolves the `project` query key to its test-project id. */
    private suspend fun resolveProjectId(params: Parameters): String {
        // A missing `project` key reaches findProject as an empty string; it is not rejected here.
        val key = params["project"].orEmpty()
        return projectService.findProject(key).id
    }

    /** Like [resolveProjectId] but `null` (not an error) when the key doesn't resolve. */
    private suspend fun findProjectIdOrNull(params: Parameters): String? = runCatching { resolveProjectId(params) }.getOrNull()

    /**
     * Resolves the `id` query key, asserting it belongs to the in-scope project.
     * 404s if the test case belongs to another project.
     */
    private suspend fun getTestCase(params: Parameters): TestCaseResponse {
        // The project resolves first, so a bad project key fails before any test case lookup.
        val projectId = resolveProjectId(params)
        val result =
            testCaseService.findTestCase(
                params["id"].orEmpty(),
            )
        // A test case from another project gets a 404, the same as a missing one, so its existence
        // is not revealed to other projects.
        if (result.project != projectId) {
            throw BadRequestException2(404, "This project has no test case ${params["id"]}.")
        }
        return result
    }

    /** Maps a web scan to an explore summary. */
    private fun TestScanResponse.toWebExploreSummary(): TestExploreSummary =
        TestExploreSummary(
            id = id,
            engine = "web",
            target = target,
            name = null,
            origin = origin,
            state = state,
            startedAt = startedAt,
            endedAt = endedAt,
            coveredCount = coverage?.useCases?.size ?: 0,
            walkedCount = coverage?.useCases?.count { it.state == "walked" } ?: 0,
        )

    /** Maps an api-engine execution to an explore summary. */
    private fun TestApiExploreResponse.toApiExploreSummary(): TestExploreSummary =
        TestExploreSummary(
            id = id,
            engine = "api",
            target = target,
            name = name,
            origin = origin,
            state = state,
            startedAt = startedAt,
            endedAt = endedAt,
            coveredCount = useCases.size,
            walkedCount = useCases.count { it.verdict == "confirmed" },
            callCount = calls.size,
        )

    companion object {
        // At most 4 frames and 4L * 1024 * 1024 = 4,194,304 bytes are held; when full, the oldest
        // frames are dropped so the newest survive.
        private val outboxPolicy =
            OutboxPolicy(maxFrames = 4, maxBytes = 4L * 1024 * 1024, onOverflow = Overflow.DROP_OLDEST)
    }
}
