package app.routes

import com.altatix.client.Json
import com.altatix.client.request.TestCaseRequest
import com.altatix.client.request.TestGenerateRequest
import com.altatix.client.response.TestCaseResponse
import com.altatix.client.response.TestCoverage
import com.altatix.client.response.TestCoverageItem
import com.altatix.client.response.TestScanResponse
import com.altatix.client.response.TestScreen
import dev.langchain4j.model.chat.ChatModel
import java.net.URI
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
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Web explores: a walk of the app's pages in headless Chromium (the flows' [WebDriver]), breadth
 * first from a start page, staying on its origin. Each explore is kept as
 * `<project>/scans/<id>/scan.json`, with a picture of each page as the window shows it
 * (`screens/<i>.jpg`) and of the whole page (`steps/<i>.jpg`). Pages not yet visited stay in the
 * scan's queue, so a stopped explore can go on.
 */
class WebExploreService(
    private val store: TestProjectStore,
    private val testCases: TestCaseService,
    private val useCases: UseCaseService,
    private val model: ChatModel,
) {
    // Walks outlive the request that starts them.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val walking = ConcurrentHashMap<String, Job>()
    private val latest = ConcurrentHashMap<String, MutableStateFlow<TestScanResponse?>>()
    // A check for a running walk and the start of another are one step.
    private val starting = Mutex()

    /** The project's explores, oldest first. */
    suspend fun listScans(projectId: String): List<TestScanResponse> = withContext(Dispatchers.IO) {
        store.findProject(projectId)
        scansOf(store, projectId)
    }

    /** Starts a walk from [target], or else the app's address in the setup; answers the scan as it starts. */
    suspend fun startWebExplore(projectId: String, target: String?): TestScanResponse = starting.withLock {
        store.findProject(projectId)
        checkIdle(projectId)
        val start = target?.trim()?.ifEmpty { null } ?: withContext(Dispatchers.IO) { store.origin(projectId) }
        val origin = originOf(start) ?: throw RunException(400, "An explore starts from an http(s) address: $start is not.")
        val scan = TestScanResponse(UUID.randomUUID().toString().take(8), projectId, start, origin, RUNNING, now(), queue = listOf(start))
        save(scan)
        walk(scan)
        scan
    }

    /** Stops the project's walk; the pages it had not reached stay in the scan's queue. */
    suspend fun stopWebExplore(projectId: String) {
        store.findProject(projectId)
        walking[projectId]?.cancelAndJoin()
        // A walk stopped before it began is still marked stopped.
        val scan = withContext(Dispatchers.IO) { lastScan(store, projectId) }
        if (scan?.state == RUNNING) save(scan.copy(state = STOPPED, endedAt = now()))
    }

    /** Goes on with the last explore from its queue. */
    suspend fun resumeWebExplore(projectId: String): TestScanResponse = starting.withLock {
        store.findProject(projectId)
        checkIdle(projectId)
        val last = withContext(Dispatchers.IO) { lastScan(store, projectId) }
            ?: throw RunException(409, "There is no explore to resume: start one.")
        if (last.queue.isEmpty()) throw RunException(409, "The last explore has no pages left to visit.")
        val scan = last.copy(state = RUNNING, endedAt = null, error = null)
        save(scan)
        walk(scan)
        scan
    }

    /**
     * What the next explore would visit (the pages the last one reached and left, else the app's address) and the
     * use cases no explore has walked yet, with the model's plan for them as the note.
     */
    suspend fun planWebExplore(projectId: String): Map<String, Any?> {
        store.findProject(projectId)
        val last = withContext(Dispatchers.IO) { lastScan(store, projectId) }
        val pages = last?.let { scan -> scan.screens.map { it.url } + scan.queue } ?: listOf(withContext(Dispatchers.IO) { store.origin(projectId) })
        val open = useCases.listUseCases(projectId).filter { useCase -> last?.screens.orEmpty().none { walks(useCase.title, it) } }
        val prompt = "Plan a walk of the app's pages that covers these use cases: " +
            open.joinToString("; ") { it.title }.ifEmpty { "(none written yet)" } + ".\nPages to visit:\n" + pages.joinToString("\n") { "- $it" }
        val note = runInterruptible(Dispatchers.IO) { model.chat(prompt) }
        return mapOf("project" to projectId, "pages" to pages, "useCases" to open.map { it.title }, "note" to note)
    }

    suspend fun lastWebExplore(projectId: String): TestScanResponse? = withContext(Dispatchers.IO) {
        store.findProject(projectId)
        lastScan(store, projectId)
    }

    suspend fun getScan(projectId: String, scanId: String): TestScanResponse = withContext(Dispatchers.IO) {
        store.findProject(projectId)
        scanDir(store, projectId, scanId)?.let { TestPilotFiles.read(it.resolve(SCAN_FILE), TestScanResponse::class.java) }
            ?: throw RunException(404, "This project has no explore $scanId.")
    }

    suspend fun getScreenshot(projectId: String, scanId: String, index: Int): Path? = withContext(Dispatchers.IO) {
        if (index < 0) return@withContext null
        scanDir(store, projectId, scanId)?.resolve(SCREENS)?.resolve("$index.jpg")?.takeIf { it.isRegularFile() }
    }

    /** A file under the scan's `steps/` folder; a name that climbs out of it gets nothing. */
    suspend fun getStepFile(projectId: String, scanId: String, file: String): Path? = withContext(Dispatchers.IO) {
        val steps = scanDir(store, projectId, scanId)?.resolve(STEPS) ?: return@withContext null
        if (file.isBlank() || file.split('/', '\\').any { it == ".." }) return@withContext null
        steps.resolve(file).normalize().takeIf { it.startsWith(steps) && it.isRegularFile() }
    }

    /** The project's latest scan, now and on each change. */
    fun events(projectId: String): Flow<TestScanResponse> = flow {
        val state = latest.computeIfAbsent(projectId) { MutableStateFlow(null) }
        if (state.value == null) state.compareAndSet(null, withContext(Dispatchers.IO) { lastScan(store, projectId) })
        emitAll(state.filterNotNull())
    }

    /**
     * Test cases from the last explore's pages, one a page: open it and see its title. With use
     * cases named, only the pages that walk them; each case names the use case its page walks. The
     * model's view of the pages is kept as each case's note.
     */
    suspend fun generateTests(projectId: String, request: TestGenerateRequest): List<TestCaseResponse> {
        val scan = lastWebExplore(projectId)
            ?: throw RunException(409, "Run a web explore first: tests are written from the pages it reached.")
        val all = useCases.listUseCases(projectId)
        val chosen = if (request.useCases.isEmpty()) all else request.useCases.map { id ->
            all.firstOrNull { it.id == id } ?: throw RunException(404, "This project has no use case $id.")
        }
        val screens = scan.screens.filter { screen -> request.useCases.isEmpty() || chosen.any { walks(it.title, screen) } }
        if (screens.isEmpty()) return emptyList()
        val prompt = "Write test cases for these pages of ${scan.origin}:\n" + screens.joinToString("\n") { "- ${it.title}: ${it.url}" }
        val note = runInterruptible(Dispatchers.IO) { model.chat(prompt) }
        return screens.map { screen ->
            // Values go in as JSON strings, which YAML reads as they are whatever they hold.
            val flow = buildString {
                append("url: ").append(Json.mapper.writeValueAsString(scan.origin)).append("\n---\n")
                append("- openLink: ").append(Json.mapper.writeValueAsString(screen.url)).append('\n')
                if (screen.title.isNotBlank()) append("- assertVisible: ").append(Json.mapper.writeValueAsString(screen.title)).append('\n')
            }
            val name = "Open ${screen.title.ifBlank { "page" }} at ${URI(screen.url).rawPath.ifEmpty { "/" }}"
            testCases.saveTestCase(projectId, TestCaseRequest(name, flow, chosen.firstOrNull { walks(it.title, screen) }?.id, note))
        }
    }

    private fun checkIdle(projectId: String) {
        if (walking[projectId]?.isActive == true) throw RunException(409, "An explore of this project is running: stop it first.")
    }

    /** Walks [start]'s queue in the background, keeping the scan after each page. */
    private fun walk(start: TestScanResponse) {
        val job = scope.launch {
            var scan = start
            var driver: WebDriver? = null
            try {
                val chromium = listOf("chromium", "chromium-browser", "google-chrome").firstNotNullOfOrNull(ToolPaths::find)
                val driverPath = ToolPaths.find("chromedriver")
                if (chromium == null || driverPath == null) {
                    scan = scan.copy(state = FAILED, error = "Chromium and chromedriver are not installed: `apt-get install chromium chromium-driver`.")
                    return@launch
                }
                // Kept as soon as it is made: a stop as Chromium comes up makes runInterruptible drop its result.
                val live = runInterruptible { WebDriver.start(driverPath, chromium).also { driver = it } }
                runInterruptible { live.signIn(store.home(scan.project).resolve(ProjectApi.SIGN_IN_FILE), scan.origin) }
                val dir = store.home(scan.project).resolve(SCANS).resolve(scan.id)
                // What was visited or queued is not queued again; a resumed walk knows it from the scan.
                val seen = (scan.screens.map { it.url } + scan.queue).toMutableSet()
                var visited = 0
                while (scan.queue.isNotEmpty() && visited < PAGE_LIMIT) {
                    val (screen, links) = runInterruptible { visit(live, scan.queue.first(), dir, scan.screens.size) }
                    val found = links.map { it.substringBefore('#') }.filter { originOf(it) == scan.origin && seen.add(it) }
                    seen += screen.url
                    scan = scan.copy(screens = scan.screens + screen, queue = scan.queue.drop(1) + found)
                    scan = scan.copy(coverage = coverage(scan))
                    save(scan)
                    visited++
                }
                scan = scan.copy(state = DONE)
            } catch (e: CancellationException) {
                scan = scan.copy(state = STOPPED)
                throw e
            } catch (e: Exception) {
                scan = scan.copy(state = FAILED, error = e.message ?: e.javaClass.simpleName)
            } finally {
                withContext(NonCancellable) {
                    driver?.let { runCatching { it.close() } }
                    save(scan.copy(endedAt = now(), coverage = coverage(scan)))
                }
            }
        }
        walking[start.project] = job
    }

    /** Opens [url] and keeps its pictures: answers the page as it showed and the links on it. */
    private fun visit(driver: WebDriver, url: String, dir: Path, index: Int): Pair<TestScreen, List<String>> {
        driver.open(url)
        val title = driver.call("GET", "/title").path("value").asString("")
        val links = driver.script("return Array.from(document.querySelectorAll('a[href]'), a => a.href)").path("value").toList().map { it.asString() }
        Files.write(Files.createDirectories(dir.resolve(SCREENS)).resolve("$index.jpg"), driver.jpeg())
        Files.write(Files.createDirectories(dir.resolve(STEPS)).resolve("$index.jpg"), driver.jpeg(fullPage = true))
        return TestScreen(index, driver.currentUrl() ?: url, title, links.size) to links
    }

    /** The project's use cases, each walked when a page the scan reached shows it. */
    private suspend fun coverage(scan: TestScanResponse): TestCoverage? =
        runCatching { useCases.listUseCases(scan.project) }.getOrNull()?.let { list ->
            TestCoverage(list.map { TestCoverageItem(it.id, it.title, if (scan.screens.any { s -> walks(it.title, s) }) "walked" else "open") })
        }

    private suspend fun save(scan: TestScanResponse) {
        withContext(Dispatchers.IO) { TestPilotFiles.write(store.home(scan.project).resolve(SCANS).resolve(scan.id).resolve(SCAN_FILE), scan) }
        latest.computeIfAbsent(scan.project) { MutableStateFlow(null) }.value = scan
    }

    private fun now() = System.currentTimeMillis()

    private companion object {
        const val SCREENS = "screens"
        const val STEPS = "steps"
        const val RUNNING = "running"
        const val DONE = "done"
        const val STOPPED = "stopped"
        const val FAILED = "failed"
        // A walk is a look around, not a crawl: a resumed walk takes as many again.
        const val PAGE_LIMIT = 20
    }
}

private const val SCANS = "scans"
private const val SCAN_FILE = "scan.json"
private val SCAN_ID = Regex("[A-Za-z0-9_-]{1,64}")

/** `scheme://host[:port]` of an http(s) address; null for any other. */
private fun originOf(url: String): String? {
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host == null) return null
    return "${uri.scheme.lowercase()}://${uri.rawAuthority}"
}

/** The project's explores, oldest first. */
internal fun scansOf(store: TestProjectStore, projectId: String): List<TestScanResponse> {
    val dir = store.home(projectId).resolve(SCANS)
    if (!dir.isDirectory()) return emptyList()
    return dir.listDirectoryEntries().mapNotNull { TestPilotFiles.read(it.resolve(SCAN_FILE), TestScanResponse::class.java) }
        .sortedBy { it.startedAt ?: 0 }
}

/** The project's newest explore: what use cases are proposed and tests written from. */
internal fun lastScan(store: TestProjectStore, projectId: String): TestScanResponse? = scansOf(store, projectId).lastOrNull()

private fun scanDir(store: TestProjectStore, projectId: String, scanId: String): Path? =
    if (SCAN_ID.matches(scanId)) store.home(projectId).resolve(SCANS).resolve(scanId).takeIf { it.isDirectory() } else null
