/*
 * Exposes a Ktor HTTP and WebSocket API over test projects, handing each request to one of six
 * injected services and writing the result through ResponseWriter. Each HTTP route with a
 * {project} segment first turns that segment into a project id through projectService.findProject,
 * so an unknown project ends the handler before any body is read or any service is called. Routes
 * that act on one test case go through getTestCaseFor, which also checks that the case belongs to
 * the project in the path. Image routes answer 404 themselves when the service finds no file, and
 * the three streaming routes share one outbox policy.
 */
package app.routes

import com.altatix.client.request.TestApiDocsCheckRequest
import com.altatix.client.request.TestApiExploreRequest
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestProjectRequest
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.request.TestSetupRequest
import com.altatix.client.request.TestUseCaseChatRequest
import com.altatix.client.request.TestUseCaseConfirmRequest
import com.altatix.client.request.TestUseCaseEditRequest
import com.altatix.client.response.TestApiExploreResponse
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestExploreSummary
import com.altatix.client.response.TestScanResponse
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.http.content.LocalPathContent
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.websocket.CloseReason
import java.nio.file.Path

// Registers the test API routes and hands each request to the services.
@Suppress("TooManyFunctions")
class TestApiController(
    private val projectService: TestProjectStore,
    private val testCaseService: TestCaseService,
    private val scanService: ProjectApi,
    private val exploreService: WebExploreService,
    private val apiExploreService: ApiExploreService,
    private val apiService: UseCaseService,
    private val pathProvider: () -> Path?,
) {

    /**
     * Every handler is registered on the given route in this one call, so calling it twice on the
     * same route would register each path twice. Within each handler the project lookup comes
     * before ResponseWriter.receive, so a request for a missing project fails without its body
     * being parsed.
     */
    fun registerRoutes(route: Route) {
        // Listing depends on the folder from pathProvider rather than on a path segment. With no
        // folder open, requireProjectPath throws RunException(409) and nothing is listed.
        route.get("/api/testpilot/projects") {
            ResponseWriter.send(
                call,
                projectService.listProjects(requireProjectPath())
            )
        }

        route.post("/api/testpilot/projects") {
            // The base folder is checked before the body is read, so a create request made with no
            // folder open fails before any JSON is parsed.
            val baseDir = requireProjectPath()
            val body = ResponseWriter.receive(call, TestProjectRequest::class.java)
            ResponseWriter.send(
                call,
                projectService.createProject(baseDir, body)
            )
        }

        // resolveProjectIdFor already calls findProject, so getProject receives the id that lookup
        // returned, not the raw path segment.
        route.get("/api/testpilot/projects/{project}") {
            val projectId = resolveProjectIdFor(call.parameters)
            ResponseWriter.send(
                call,
                projectService.getProject(projectId)
            )
        }

        route.post("/api/testpilot/projects/{project}") {
            val projectId = resolveProjectIdFor(call.parameters)
            val body = ResponseWriter.receive(call, TestProjectRequest::class.java)
            ResponseWriter.send(
                call,
                projectService.updateProject(projectId, body)
            )
        }

        // Answers with the refreshed project list rather than a bare acknowledgement, so the
        // client can redraw from a single response. The folder path is read only after
        // deleteProject has run.
        route.post("/api/testpilot/projects/{project}/delete") {
            val projectId = resolveProjectIdFor(call.parameters)
            projectService.deleteProject(projectId)
            ResponseWriter.send(
                call,
                projectService.listProjects(requireProjectPath())
            )
        }

        route.get("/api/testpilot/projects/{project}/setup") {
            val projectId = resolveProjectIdFor(call.parameters)
            ResponseWriter.send(
                call,
                scanService.getSetup(projectId)
            )
        }

        route.post("/api/testpilot/projects/{project}/setup") {
            val projectId = resolveProjectIdFor(call.parameters)
            val body = ResponseWriter.receive(call, TestSetupRequest::class.java)
            ResponseWriter.send(
                call,
                scanService.saveSetup(projectId, body)
            )
        }

        // The "target" query key is optional: when it is absent, baseUrl is null and is passed on
        // unchanged. The three routes below read the same key in the same way.
        route.post("/api/testpilot/projects/{project}/setup/sign-in") {
            val projectId = resolveProjectIdFor(call.parameters)
            val baseUrl = call.request.queryParameters["target"]
            ResponseWriter.send(
                call,
                scanService.signIn(projectId, baseUrl)
            )
        }

        route.post("/api/testpilot/projects/{project}/setup/sign-in/forget") {
            val projectId = resolveProjectIdFor(call.parameters)
            val baseUrl = call.request.queryParameters["target"]
            ResponseWriter.send(
                call,
                scanService.forgetSignIn(projectId, baseUrl)
            )
        }

        route.post("/api/testpilot/projects/{project}/setup/sign-in/check") {
            val projectId = resolveProjectIdFor(call.parameters)
            val baseUrl = call.request.queryParameters["target"]
            ResponseWriter.send(
                call,
                scanService.checkSignIn(projectId, baseUrl)
            )
        }

        route.post("/api/testpilot/projects/{project}/setup/token/capture") {
            val projectId = resolveProjectIdFor(call.parameters)
            val baseUrl = call.request.queryParameters["target"]
            ResponseWriter.send(
                call,
                scanService.captureToken(projectId, baseUrl)
            )
        }

        // This route reads the "origin" query key, whereas the other setup routes read "target",
        // so a client must send the name this route expects.
        route.get("/api/testpilot/projects/{project}/setup/api-docs") {
            val projectId = resolveProjectIdFor(call.parameters)
            val url = call.request.queryParameters["origin"]
            ResponseWriter.send(
                call,
                scanService.apiDocs(projectId, url)
            )
        }

        // Only the source field of the request body is passed on; any other fields in
        // TestApiDocsCheckRequest are ignored here.
        route.post("/api/testpilot/projects/{project}/setup/api-docs/check") {
            val projectId = resolveProjectIdFor(call.parameters)
            val body = ResponseWriter.receive(call, TestApiDocsCheckRequest::class.java)
            ResponseWriter.send(
                call,
                scanService.checkApiDocs(projectId, body.source)
            )
        }

        // The query value named "target" is passed to documentApiDocs as a path, and it may be
        // null.
        route.get("/api/testpilot/projects/{project}/api-docs/document") {
            val projectId = resolveProjectIdFor(call.parameters)
            val path = call.request.queryParameters["target"]
            ResponseWriter.send(
                call,
                scanService.documentApiDocs(projectId, path)
            )
        }

        // Web scans and API explores come from two services and are merged into one list. Each
        // entry is tagged with engine "web" or "api", then the whole list is ordered by
        // StartedAtComparator, so entries from the two engines can interleave.
        route.get("/api/testpilot/projects/{project}/explores") {
            val projectId = resolveProjectIdFor(call.parameters)
            val webExplores = exploreService.listScans(projectId).map { it.toWebExploreSummary() }
            val apiExplores = apiExploreService.listApiExplores(projectId).map { it.toApiExploreSummary() }
            val explores = (webExplores + apiExplores).sortedWith(StartedAtComparator())
            ResponseWriter.send(call, explores)
        }

        route.post("/api/testpilot/projects/{project}/explores/web") {
            val projectId = resolveProjectIdFor(call.parameters)
            val baseUrl = call.request.queryParameters["target"]
            ResponseWriter.send(
                call,
                exploreService.startWebExplore(projectId, baseUrl)
            )
        }

        // The reply is always the fixed object {"stopped": true}; it does not report whether a web
        // explore was actually running.
        route.post("/api/testpilot/projects/{project}/explores/web/stop") {
            val projectId = resolveProjectIdFor(call.parameters)
            exploreService.stopWebExplore(projectId)
            ResponseWriter.send(call, mapOf("stopped" to true))
        }

        route.post("/api/testpilot/projects/{project}/explores/web/resume") {
            val projectId = resolveProjectIdFor(call.parameters)
            ResponseWriter.send(
                call,
                exploreService.resumeWebExplore(projectId)
            )
        }

        route.post("/api/testpilot/projects/{project}/explores/web/plan") {
            val projectId = resolveProjectIdFor(call.parameters)
            ResponseWriter.send(
                call,
                exploreService.planWebExplore(projectId)
            )
        }

        // The result is wrapped under a "scan" key rather than sent bare, so the reply is always
        // an object with that one key.
        route.get("/api/testpilot/projects/{project}/explores/web/last") {
            val projectId = resolveProjectIdFor(call.parameters)
            val scan = exploreService.lastWebExplore(projectId)
            ResponseWriter.send(call, mapOf("scan" to scan))
        }

        route.get("/api/testpilot/projects/{project}/explores/web/{scan}") {
            val projectId = resolveProjectIdFor(call.parameters)
            // Ktor matches this route only when the {scan} segment is present, so the empty-string
            // fallback only satisfies the nullable type.
            val scanId = call.parameters["scan"] ?: ""
            ResponseWriter.send(
                call,
                exploreService.getScan(projectId, scanId)
            )
        }

        route.get("/api/testpilot/projects/{project}/explores/web/{scan}/screens/{index}.jpg") {
            val projectId = resolveProjectIdFor(call.parameters)
            val scanId = call.parameters["scan"] ?: ""
            // A non-numeric index such as "abc.jpg" gives -1, which is still passed to
            // getScreenshot; whether that finds a file is up to the service.
            val index = call.parameters["index"]?.toIntOrNull() ?: -1
            val path = exploreService.getScreenshot(projectId, scanId, index)

            // A null path becomes a bare 404. Otherwise the file is streamed straight from disk,
            // labelled as JPEG.
            if (path == null) {
                call.respond(HttpStatusCode.NotFound)
            } else {
                call.respond(LocalPathContent(path, ContentType.Image.JPEG))
            }
        }

        route.get("/api/testpilot/projects/{project}/explores/web/{scan}/steps/{file...}") {
            val projectId = resolveProjectIdFor(call.parameters)
            val scanId = call.parameters["scan"] ?: ""
            // {file...} captures every remaining segment, and joining them with "/" rebuilds the
            // relative name. For example, /steps/a/b.jpg gives ["a", "b.jpg"] and then "a/b.jpg".
            val fileName = call.parameters.getAll("file")?.joinToString("/") ?: ""
            val path = exploreService.getStepFile(projectId, scanId, fileName)

            if (path == null) {
                call.respond(HttpStatusCode.NotFound)
            } else {
                // The reply is labelled JPEG whatever extension the step file has.
                call.respond(LocalPathContent(path, ContentType.Image.JPEG))
            }
        }

        webSocketRoute(route, "/api/testpilot/projects/{project}/explores/web/stream", OUTBOX_POLICY) {
            // findProjectIdOrNull is used here instead of resolveProjectIdFor, so an unknown
            // project closes the socket with CANNOT_ACCEPT instead of throwing inside the session.
            val projectId = findProjectIdOrNull(call.parameters)

            if (projectId == null) {
                close(CloseReason.Codes.CANNOT_ACCEPT, "There is no such project.")
            } else {
                // The service's event flow is wrapped by ScanEncodeFlow before it is handed to
                // collectFlow. awaitCollect is called only after collectFlow has been given the
                // flow.
                val events = ScanEncodeFlow(exploreService.events(projectId))

                collectFlow(events)
                awaitCollect()
            }
        }

        route.post("/api/testpilot/projects/{project}/explores/api") {
            val projectId = resolveProjectIdFor(call.parameters)
            val body = ResponseWriter.receive(call, TestApiExploreRequest::class.java)
            ResponseWriter.send(
                call,
                apiExploreService.startApiExplore(projectId, body)
            )
        }

        // As with the web stop route, the reply is a fixed {"stopped": true}, whatever
        // stopApiExplore found.
        route.post("/api/testpilot/projects/{project}/explores/api/stop") {
            val projectId = resolveProjectIdFor(call.parameters)
            apiExploreService.stopApiExplore(projectId)
            ResponseWriter.send(call, mapOf("stopped" to true))
        }

        // Unlike the web "last" route, the API lookup also takes the optional "target" query
        // value, which may be null. The result is wrapped under an "explore" key.
        route.get("/api/testpilot/projects/{project}/explores/api/last") {
            val projectId = resolveProjectIdFor(call.parameters)
            val baseUrl = call.request.queryParameters["target"]
            val explore = apiExploreService.lastApiExplore(projectId, baseUrl)
            ResponseWriter.send(call, mapOf("explore" to explore))
        }

        route.get("/api/testpilot/projects/{project}/explores/api/{explore}") {
            val projectId = resolveProjectIdFor(call.parameters)
            val exploreId = call.parameters["explore"] ?: ""
            ResponseWriter.send(
                call,
                apiExploreService.getApiExplore(projectId, exploreId)
            )
        }

        route.get("/api/testpilot/projects/{project}/explores/api/{explore}/calls/{call}") {
            val projectId = resolveProjectIdFor(call.parameters)
            val exploreId = call.parameters["explore"] ?: ""
            // Here call.parameters["call"] reads the {call} path segment, which shares its name
            // with the Ktor call object used on the same line.
            val callId = call.parameters["call"] ?: ""
            ResponseWriter.send(
                call,
                apiExploreService.getApiCall(projectId, exploreId, callId)
            )
        }

        // This follows the same pattern as the web stream, but wraps the API engine's events with
        // ApiExploreEncodeFlow instead.
        webSocketRoute(route, "/api/testpilot/projects/{project}/explores/api/stream", OUTBOX_POLICY) {
            val projectId = findProjectIdOrNull(call.parameters)
            if (projectId == null) {
                close(CloseReason.Codes.CANNOT_ACCEPT, "There is no such project.")
            } else {
                val events = ApiExploreEncodeFlow(apiExploreService.events(projectId))
                collectFlow(events)
                awaitCollect()
            }
        }

        route.get("/api/testpilot/projects/{project}/use-cases") {
            val projectId = resolveProjectIdFor(call.parameters)
            ResponseWriter.send(
                call,
                apiService.listUseCases(projectId)
            )
        }

        // The use-case edit, chat and confirm routes each pass the resolved project id and a typed
        // request body to UseCaseService. The plan route below sends no body.
        route.post("/api/testpilot/projects/{project}/use-cases/edit") {
            val projectId = resolveProjectIdFor(call.parameters)
            val body = ResponseWriter.receive(call, TestUseCaseEditRequest::class.java)
            ResponseWriter.send(
                call,
                apiService.editUseCase(projectId, body)
            )
        }

        route.post("/api/testpilot/projects/{project}/use-cases/chat") {
            val projectId = resolveProjectIdFor(call.parameters)
            val body = ResponseWriter.receive(call, TestUseCaseChatRequest::class.java)
            ResponseWriter.send(
                call,
                apiService.chatUseCase(projectId, body)
            )
        }

        route.post("/api/testpilot/projects/{project}/use-cases/confirm") {
            val projectId = resolveProjectIdFor(call.parameters)
            val body = ResponseWriter.receive(call, TestUseCaseConfirmRequest::class.java)
            ResponseWriter.send(
                call,
                apiService.confirmUseCase(projectId, body)
            )
        }

        route.post("/api/testpilot/projects/{project}/use-cases/plan") {
            val projectId = resolveProjectIdFor(call.parameters)
            ResponseWriter.send(
                call,
                apiService.planUseCases(projectId)
            )
        }

        route.get("/api/testpilot/projects/{project}/cases") {
            val projectId = resolveProjectIdFor(call.parameters)
            ResponseWriter.send(
                call,
                testCaseService.listTestCases(projectId)
            )
        }

        // Saving without a test-case id here contrasts with the update route below, which passes
        // the existing id as a third argument.
        route.post("/api/testpilot/projects/{project}/cases") {
            val projectId = resolveProjectIdFor(call.parameters)
            val body = ResponseWriter.receive(call, TestCaseRequest::class.java)
            ResponseWriter.send(
                call,
                testCaseService.saveTestCase(projectId, body)
            )
        }

        route.get("/api/testpilot/projects/{project}/cases/{id}") {
            val testCase = getTestCaseFor(call.parameters)
            ResponseWriter.send(call, testCase)
        }

        route.post("/api/testpilot/projects/{project}/cases/{id}") {
            val testCase = getTestCaseFor(call.parameters)
            // Both the project id and the test-case id come from the resolved test case rather
            // than from the raw path values. getTestCaseFor has already confirmed that the case
            // belongs to this project.
            val projectId = testCase.project
            val body = ResponseWriter.receive(call, TestCaseRequest::class.java)
            val testCaseId = testCase.id

            ResponseWriter.send(
                call,
                testCaseService.saveTestCase(projectId, body, testCaseId)
            )
        }

        route.post("/api/testpilot/projects/{project}/cases/{id}/delete") {
            val testCase = getTestCaseFor(call.parameters)
            val testCaseId = testCase.id
            // The case is deleted first; the reply is then the remaining cases of the same
            // project, taken from the deleted case's project field.
            testCaseService.deleteTestCase(testCaseId)

            val projectId = testCase.project
            ResponseWriter.send(
                call,
                testCaseService.listTestCases(projectId)
            )
        }

        route.post("/api/testpilot/projects/{project}/cases/{id}/run") {
            // The run, prove, stop, write and runs routes pass only the test-case id to the
            // service. The project check happens solely inside getTestCaseFor.
            val testCaseId = getTestCaseFor(call.parameters).id
            ResponseWriter.send(
                call,
                testCaseService.runTestCase(testCaseId)
            )
        }

        route.post("/api/testpilot/projects/{project}/cases/{id}/prove") {
            val testCaseId = getTestCaseFor(call.parameters).id
            ResponseWriter.send(
                call,
                testCaseService.proveTestCase(testCaseId)
            )
        }

        route.post("/api/testpilot/projects/{project}/cases/{id}/stop") {
            val testCaseId = getTestCaseFor(call.parameters).id
            testCaseService.stopTestCase(testCaseId)
            // Replies with a fixed {"stopped": true}, as the other stop routes do.
            ResponseWriter.send(call, mapOf("stopped" to true))
        }

        route.post("/api/testpilot/projects/{project}/cases/{id}/write") {
            val testCaseId = getTestCaseFor(call.parameters).id
            ResponseWriter.send(
                call,
                testCaseService.writeTestCase(testCaseId)
            )
        }

        route.get("/api/testpilot/projects/{project}/cases/{id}/runs") {
            val testCaseId = getTestCaseFor(call.parameters).id
            ResponseWriter.send(
                call,
                testCaseService.listRuns(testCaseId)
            )
        }

        route.post("/api/testpilot/projects/{project}/try") {
            val projectId = resolveProjectIdFor(call.parameters)
            // This route reads the same TestCaseRequest body as a save but calls tryTestCase, and
            // no test-case id is involved.
            val body = ResponseWriter.receive(call, TestCaseRequest::class.java)
            ResponseWriter.send(
                call,
                testCaseService.tryTestCase(projectId, body)
            )
        }

        route.post("/api/testpilot/projects/{project}/scenario") {
            val projectId = resolveProjectIdFor(call.parameters)
            val body = ResponseWriter.receive(call, TestScenarioRequest::class.java)
            ResponseWriter.send(
                call,
                testCaseService.saveScenario(projectId, body)
            )
        }

        // Test generation goes through the web explore service, not the test-case service.
        route.post("/api/testpilot/projects/{project}/generate") {
            val projectId = resolveProjectIdFor(call.parameters)
            val body = ResponseWriter.receive(call, TestGenerateRequest::class.java)
            ResponseWriter.send(
                call,
                exploreService.generateTests(projectId, body)
            )
        }

        route.post("/api/testpilot/projects/{project}/plan/edit") {
            val projectId = resolveProjectIdFor(call.parameters)
            val body = ResponseWriter.receive(call, TestPlanEditRequest::class.java)
            ResponseWriter.send(
                call,
                testCaseService.editPlan(projectId, body)
            )
        }

        route.get("/api/testpilot/projects/{project}/runs/{run}/pictures/{name}") {
            // The returned id is discarded. The call is there only so an unknown project fails,
            // because getPicture takes just the run id and the picture name.
            resolveProjectIdFor(call.parameters)
            val runId = call.parameters["run"] ?: ""
            val name = call.parameters["name"] ?: ""
            val path = testCaseService.getPicture(runId, name)

            if (path == null) {
                call.respond(HttpStatusCode.NotFound)
            } else {
                // Pictures are streamed from disk as JPEG, and a null path becomes a 404.
                call.respond(LocalPathContent(path, ContentType.Image.JPEG))
            }
        }

        // This stream is not scoped to a project, so there is no project lookup and no
        // CANNOT_ACCEPT close. Every connection receives the encoded liveRuns events.
        webSocketRoute(route, "/api/testpilot/runs/live", OUTBOX_POLICY) {
            val events = RunsEncodeFlow(testCaseService.liveRuns())
            collectFlow(events)
            awaitCollect()
        }
    }

    /**
     * A null from pathProvider means no folder is open, and it becomes RunException(409) with a
     * message telling the user to open one.
     */
    private fun requireProjectPath(): Path =
        pathProvider()
            ?: throw RunException(409, "Open a folder to test its app.")

    /** Resolves the `project` query key to its test-project id. */
    private suspend fun resolveProjectIdFor(params: Parameters): String {
        // A missing "project" parameter becomes the empty string, which is still passed to
        // findProject. Any failure there propagates to the caller.
        val key = params["project"].orEmpty()
        return projectService.findProject(key).id
    }

    /** Like [resolveProjectIdFor] but `null` (not an error) when the key doesn't resolve. */
    private suspend fun findProjectIdOrNull(params: Parameters): String? = runCatching { resolveProjectIdFor(params) }.getOrNull()

    /**
     * Resolves the `id` query key, asserting it belongs to the in-scope project.
     * 404s if the test case belongs to another project.
     */
    private suspend fun getTestCaseFor(params: Parameters): TestCaseResponse {
        // The project is resolved before the case is looked up, so an unknown project fails before
        // findTestCase runs.
        val projectId = resolveProjectIdFor(params)
        val result =
            testCaseService.findTestCase(
                params["id"].orEmpty(),
            )
        // A case that exists but belongs to another project is reported like a missing one. For
        // example, a case stored under project p1 but requested under p2 gets a 404.
        if (result.project != projectId) {
            throw RunException(404, "This project has no test case ${params["id"]}.")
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

    private companion object {

        // One policy is shared by all three WebSocket routes. The second argument works out to 4 ×
        // 1024 × 1024 = 4,194,304, and overflow is handled with DROP_OLDEST.
        val OUTBOX_POLICY = OutboxPolicy(
            4,
            4 * 1024 * 1024L,
            Overflow.DROP_OLDEST,
        )
    }
}
