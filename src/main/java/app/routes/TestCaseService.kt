package app.routes

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestPlanEditRequest
import com.altatix.client.request.TestScenarioRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestRunResponse
import com.altatix.findbugs.run.CheckStatus
import dev.langchain4j.model.chat.ChatModel
import java.awt.Color
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * A project's test cases: web flows (the commands find-bugs' web flows take) kept as
 * `<project>/cases/<id>.json`, their runs in headless Chromium through [runner], and their pictures.
 */
class TestCaseService(private val store: TestProjectStore, private val runner: SpecRunner, private val model: ChatModel) {
    // Runs outlive the request that starts them.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val active = ConcurrentHashMap<String, Active>()
    private val live = MutableStateFlow<Map<String, TestRunResponse>>(emptyMap())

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
        val case = old?.copy(name = request.name, flow = request.flow, useCase = request.useCase ?: old.useCase, updatedAt = now, note = request.note ?: old.note)
            ?: TestCaseResponse(UUID.randomUUID().toString().take(8), projectId, request.name, request.flow, request.useCase, now, now, note = request.note)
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

    /** Starts a run of case [id]'s flow in Chromium; answers the run as it starts (running). */
    suspend fun runTestCase(id: String): TestRunResponse {
        val case = findTestCase(id)
        return startRun(case.project, case, RUN, runnable(case.project, case.flow)).first
    }

    /**
     * A proof: the case's flow with a picture after each step, so that someone can see it does what
     * it says. A proof that passes marks the case proven.
     */
    suspend fun proveTestCase(id: String): TestRunResponse {
        val case = findTestCase(id)
        return startRun(case.project, case, PROOF, withPictures(runnable(case.project, case.flow))).first
    }

    /** Stops the case's running runs; each ends as stopped. */
    suspend fun stopTestCase(id: String) {
        val case = findTestCase(id)
        active.filterValues { it.case == case.id }.keys.forEach { stop(case.project, it) }
    }

    /** Writes the case as a flow file of the app, `<root>/.maestro/<name>.yaml`, so it can be kept with the app's code. */
    suspend fun writeTestCase(id: String): Map<String, Any?> = withContext(Dispatchers.IO) {
        val case = findTestCase(id)
        val root = Path.of(store.findProject(case.project).root)
        // The address goes in when the setup has one: a flow file names the app it opens.
        val flow = runCatching { runnable(case.project, case.flow) }.getOrDefault(case.flow)
        val name = case.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(60).ifEmpty { case.id }
        val file = Files.createDirectories(root.resolve(".maestro")).resolve("$name.yaml")
        Files.writeString(file, flow.trimEnd() + "\n")
        mapOf("case" to case.id, "path" to file.toString())
    }

    /** The case's runs, newest first. */
    suspend fun listRuns(id: String): List<TestRunResponse> = withContext(Dispatchers.IO) {
        val case = findTestCase(id)
        val runs = store.home(case.project).resolve(RUNS)
        if (!runs.isDirectory()) return@withContext emptyList()
        runs.listDirectoryEntries().mapNotNull { TestPilotFiles.read(it.resolve(RUN_FILE), TestRunResponse::class.java) }
            .filter { it.case == case.id }.sortedByDescending { it.startedAt }
    }

    /** Runs a flow once without keeping it as a case, and answers the run when it has ended. */
    suspend fun tryTestCase(projectId: String, request: TestCaseRequest): TestRunResponse {
        store.findProject(projectId)
        if (request.flow.isBlank()) throw RunException(400, "A try needs a flow.")
        val (run, job) = startRun(projectId, null, TRY, runnable(projectId, request.flow))
        job.join()
        return withContext(Dispatchers.IO) { TestPilotFiles.read(runDir(projectId, run.id).resolve(RUN_FILE), TestRunResponse::class.java) } ?: run
    }

    /** A case whose flow is the request's steps, one command a line. */
    suspend fun saveScenario(projectId: String, request: TestScenarioRequest): TestCaseResponse {
        val lines = request.steps.map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) throw RunException(400, "A scenario needs at least one step.")
        val flow = lines.joinToString("\n", postfix = "\n") { if (it.startsWith("- ")) it else "- $it" }
        return saveTestCase(projectId, TestCaseRequest(request.name, flow, request.useCase))
    }

    /**
     * The project's test plan (`plan.json`): its cases, and the instructions given for it. The
     * instruction goes to the AI model with the plan; its answer is kept as the plan's note, since
     * the plan itself only lists what really exists.
     */
    suspend fun editPlan(projectId: String, request: TestPlanEditRequest): Map<String, Any?> {
        store.findProject(projectId)
        val instruction = request.instruction.trim()
        if (instruction.isEmpty()) throw RunException(400, "Say how the plan should change.")
        val file = store.home(projectId).resolve(PLAN_FILE)
        val old = withContext(Dispatchers.IO) { TestPilotFiles.read(file, Map::class.java) }
        val items = listTestCases(projectId).map { case ->
            case.name + (case.useCase?.let { " (use case $it)" } ?: "") + if (case.provenAt != null) ": proven" else ": not proven"
        }
        val instructions = (old?.get("instructions") as? List<*>).orEmpty().map { it.toString() } + instruction
        val prompt = "Change this test plan as the instruction says and answer with the new plan.\n" +
            "Instruction: $instruction\nPlan:\n" + items.joinToString("\n") { "- $it" }
        val note = runInterruptible(Dispatchers.IO) { model.chat(prompt) }
        val plan = mapOf("project" to projectId, "items" to items, "instructions" to instructions, "note" to note, "updatedAt" to now())
        withContext(Dispatchers.IO) { TestPilotFiles.write(file, plan) }
        return plan
    }

    /** A picture of run [runId]: only the pictures' own names, inside that run's folder. */
    suspend fun getPicture(runId: String, name: String): Path? = withContext(Dispatchers.IO) {
        if (!ID.matches(runId) || !PICTURE.matches(name)) return@withContext null
        store.homes().map { it.resolve(RUNS).resolve(runId).resolve(name) }.firstOrNull { it.isRegularFile() }
    }

    /** The current and recent runs by id: a new map on each change. */
    fun liveRuns(): Flow<Map<String, TestRunResponse>> = live

    /**
     * Keeps [run] as it starts and runs its flow in the background; each step and the end are
     * written to `runs/<id>/run.json` and shown on [live].
     */
    private suspend fun startRun(projectId: String, case: TestCaseResponse?, kind: String, yaml: String): Pair<TestRunResponse, Job> {
        val project = store.findProject(projectId)
        val started = TestRunResponse(UUID.randomUUID().toString().take(8), case?.id, projectId, kind, RUNNING, now())
        val dir = runDir(projectId, started.id)
        withContext(Dispatchers.IO) {
            Files.createDirectories(dir)
            publish(started)
            if (case != null) changeCase(case) { it.copy(lastRun = started.id) }
        }
        val job = scope.launch {
            var run = started
            try {
                runner.streamSpecEvents(SpecRun(run.id, case?.name ?: kind, Path.of(project.root), dir, yaml, signIn = store.home(projectId).resolve(ProjectApi.SIGN_IN_FILE))).collect { event ->
                    when (event) {
                        is SpecEvent.Step -> run = run.copy(steps = run.steps + event.step).also { publish(it) }
                        // The end is shown once its pictures are ready (below).
                        is SpecEvent.Done -> run = run.copy(
                            state = if (event.status == CheckStatus.PASSED) PASSED else FAILED,
                            error = event.error,
                            endedAt = now(),
                        )
                    }
                }
            } catch (e: CancellationException) {
                run = run.copy(state = STOPPED, endedAt = now())
                throw e
            } catch (e: Exception) {
                run = run.copy(state = FAILED, error = e.message ?: e.javaClass.simpleName, endedAt = now())
            } finally {
                withContext(NonCancellable) {
                    if (run.state == RUNNING) run = run.copy(state = FAILED, error = "The run ended without a result.", endedAt = now())
                    finish(run, dir)
                }
            }
        }
        active[started.id] = Active(case?.id, job)
        job.invokeOnCompletion { active.remove(started.id) }
        return started to job
    }

    /** Cancels run [runId]; one cancelled before it began is still marked stopped. */
    private suspend fun stop(projectId: String, runId: String) {
        active[runId]?.job?.cancelAndJoin()
        withContext(Dispatchers.IO) {
            val run = TestPilotFiles.read(runDir(projectId, runId).resolve(RUN_FILE), TestRunResponse::class.java)
            if (run?.state == RUNNING) publish(run.copy(state = STOPPED, endedAt = now()))
        }
    }

    /** The run's last state, with its pictures as JPEG; a passing proof marks its case proven. */
    private fun finish(run: TestRunResponse, dir: Path) {
        val pictures = runCatching { jpegPictures(dir) }.getOrDefault(emptyList())
        val steps = run.steps.map { step -> step.copy(picture = step.picture?.let { jpegName(Path.of(it).fileName.toString()) }) }
        // The case is marked before the end is told, so whoever sees the proof end sees its case proven.
        val case = run.case
        if (run.kind == PROOF && run.state == PASSED && case != null) {
            TestPilotFiles.read(caseFile(run.project, case), TestCaseResponse::class.java)?.let { changeCase(it) { c -> c.copy(provenAt = run.endedAt) } }
        }
        publish(run.copy(steps = steps, pictures = pictures))
    }

    private fun publish(run: TestRunResponse) {
        TestPilotFiles.write(runDir(run.project, run.id).resolve(RUN_FILE), run)
        // Runs that still go on are kept whatever their number; of the ended ones, the newest.
        live.update { runs ->
            val all = runs + (run.id to run)
            val ended = all.values.filter { it.state != RUNNING }.sortedByDescending { it.startedAt }.drop(RECENT).map { it.id }.toSet()
            all.filterKeys { it !in ended }
        }
    }

    private fun changeCase(case: TestCaseResponse, change: (TestCaseResponse) -> TestCaseResponse) {
        val file = caseFile(case.project, case.id)
        val current = TestPilotFiles.read(file, TestCaseResponse::class.java) ?: return
        TestPilotFiles.write(file, change(current))
    }

    /** [flow] with a `url:` header: the project's origin when the flow names none (409 until the setup has one). */
    internal suspend fun runnable(projectId: String, flow: String): String {
        if (URL_LINE.containsMatchIn(flow)) return flow
        val origin = withContext(Dispatchers.IO) { store.origin(projectId) }
        return if (SEPARATOR.containsMatchIn(flow)) "url: $origin\n$flow" else "url: $origin\n---\n$flow"
    }

    /** The flow with a `takeScreenshot` after each of its commands. */
    private fun withPictures(yaml: String): String {
        val documents = try {
            yamlMapper.readerFor(JsonNode::class.java).readValues<JsonNode>(yaml).readAll()
        } catch (e: Exception) {
            throw RunException(400, "The flow is not YAML a flow takes: ${e.message?.lineSequence()?.first()}")
        }
        val header = documents.firstOrNull { it.isObject }
        val commands = documents.filter { it.isArray }.flatMap { it.toList() }
        val proved = commands.flatMapIndexed { index, command -> listOf(command, mapOf("takeScreenshot" to "proof-${index + 1}")) }
        return header?.let { yamlMapper.writeValueAsString(it) }.orEmpty() + yamlMapper.writeValueAsString(proved)
    }

    /**
     * Turns the run's PNG pictures (what WebDriver takes) into JPEG, what the pictures route serves,
     * and answers their names in the order they were taken.
     */
    private fun jpegPictures(dir: Path): List<String> {
        if (!dir.isDirectory()) return emptyList()
        val taken = compareBy<Path>({ Files.getLastModifiedTime(it) }, { it.fileName.toString() })
        return dir.listDirectoryEntries("*.png").sortedWith(taken).mapNotNull { png ->
            // A picture that cannot be read is left out rather than losing the run's end.
            val image = runCatching { ImageIO.read(png.toFile()) }.getOrNull() ?: return@mapNotNull null
            // JPEG has no alpha: the picture is drawn on white first.
            val rgb = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
            rgb.createGraphics().apply { drawImage(image, 0, 0, Color.WHITE, null); dispose() }
            val jpeg = png.resolveSibling(jpegName(png.fileName.toString()))
            ImageIO.write(rgb, "jpg", jpeg.toFile())
            Files.delete(png)
            jpeg.fileName.toString()
        }
    }

    private fun jpegName(name: String) = name.substringBeforeLast('.') + ".jpg"

    private fun runDir(projectId: String, runId: String): Path = store.home(projectId).resolve(RUNS).resolve(runId)

    private fun now() = System.currentTimeMillis()

    private fun caseFile(projectId: String, id: String): Path = store.home(projectId).resolve(CASES).resolve("$id.json")

    /** A run going on: the case it runs (null for a try) and its coroutine. */
    private class Active(val case: String?, val job: Job)

    private companion object {
        const val CASES = "cases"
        const val RUNS = "runs"
        const val RUN_FILE = "run.json"
        const val PLAN_FILE = "plan.json"
        const val RUN = "run"
        const val PROOF = "proof"
        const val TRY = "try"
        const val RUNNING = "running"
        const val PASSED = "passed"
        const val FAILED = "failed"
        const val STOPPED = "stopped"
        const val RECENT = 20
        val ID = Regex("[A-Za-z0-9_-]{1,64}")
        val PICTURE = Regex("[A-Za-z0-9_-][A-Za-z0-9._-]{0,127}\\.(jpg|png)")
        val URL_LINE = Regex("(?m)^url:\\s*\\S")
        val SEPARATOR = Regex("(?m)^---\\s*$")
        val yamlMapper: YAMLMapper = YAMLMapper.builder().build()
    }
}
