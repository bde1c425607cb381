package app.routes

import com.altatix.client.request.DemoNeed
import com.altatix.client.request.DemoRecordRequest
import com.altatix.client.request.DemoSceneEdit
import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoLibraryItem
import com.altatix.client.response.DemoSceneResponse
import com.altatix.demo.needs.NeedRun
import dev.langchain4j.model.chat.ChatModel
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/** A demo-studio failure answered with its HTTP [status]. */
class DemoException(status: Int, message: String?) : ApiException(status, message, "DEMO")

/**
 * The demo studio: jobs that record an app's pages in headless Chromium (the flows' [WebDriver]),
 * one JPEG frame a scene, kept under `<dir>/jobs/<id>/`, and exported with FFmpeg. It also keeps
 * the app the demos are of and the programs they need running.
 */
class DemoService(
    private val dir: Path,
    private val ffmpeg: FfmpegService,
    private val model: ChatModel,
    private val root: () -> Path?,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, DemoJobResponse>()
    /** Goes up at each change of what is listed here: the events feed lists it again then. */
    val revision = MutableStateFlow(0L)
    private val recording = ConcurrentHashMap<String, Job>()
    private val started = ConcurrentHashMap<String, Process>()
    @Volatile private var loaded = false

    /** Starts recording the request's scenes; the job answers at once, in state `recording`. */
    suspend fun recordDemo(request: DemoRecordRequest): DemoJobResponse {
        val origin = (request.origin ?: app()) ?: throw DemoException(400, "Name the app's origin, or register it with /api/demo/app.")
        UrlFilter.validate(origin)
        if (request.scenes.isEmpty()) throw DemoException(400, "A demo needs at least one scene.")
        val scenes = request.scenes.mapIndexed { i, scene ->
            DemoSceneResponse("scene-${i + 1}", "open", origin.trimEnd('/') + "/" + scene.path.trimStart('/'), scene.say, scene.seconds?.coerceIn(MIN_SECONDS, MAX_SECONDS) ?: 2.0)
        }
        return record(request.title ?: "Demo of $origin", origin, scenes, null) { }
    }

    /**
     * Records [scenes] in order, each one's frame taken once its action is done; [after] runs when
     * all are recorded (a flow's demo exports and keeps its video there).
     */
    internal suspend fun record(
        title: String,
        origin: String?,
        scenes: List<DemoSceneResponse>,
        flow: String?,
        after: suspend (DemoJobResponse) -> Unit,
    ): DemoJobResponse {
        load()
        val job = DemoJobResponse(UUID.randomUUID().toString(), title, origin, "recording", System.currentTimeMillis(), scenes, flow = flow)
        save(job)
        recording[job.id] = scope.launch {
            try {
                // The model's answer is kept as a note beside the lines the person wrote.
                val note = runCatching {
                    runInterruptible { model.chat("Write a short narration line for each scene of the demo \"$title\": " + scenes.joinToString("; ") { "${it.name} ${it.action} ${it.value.orEmpty()}" }) }
                }.getOrNull()
                update(job.id) { it.copy(note = note) }
                capture(job.id, scenes)
                after(update(job.id) { it.copy(state = "recorded") })
            } catch (e: CancellationException) {
                settle(job.id) { it.copy(state = "cancelled", detail = "Cancelled.") }
            } catch (e: Exception) {
                settle(job.id) { it.copy(state = "failed", detail = e.message ?: e.javaClass.simpleName) }
            } finally {
                recording.remove(job.id)
            }
        }
        return job
    }

    suspend fun listJobs(): List<DemoJobResponse> {
        load()
        return jobs.values.sortedByDescending { it.createdAt }
    }

    /** Every exported file of every job. */
    suspend fun loadLibrary(): List<DemoLibraryItem> = listJobs().flatMap { job ->
        job.files.map { name -> DemoLibraryItem(job.id, job.title, name, withContext(Dispatchers.IO) { Files.size(files(job.id).resolve(name)) }) }
    }

    suspend fun saveNeeds(needs: List<DemoNeed>): List<DemoNeed> = withContext(Dispatchers.IO) {
        needs.forEach { if (it.name.isBlank() || it.command.isBlank()) throw DemoException(400, "A need has a name and a command.") }
        TestPilotFiles.write(dir.resolve("needs.json"), needs)
        needs
    }

    /**
     * Starts [need]'s command with `/bin/sh` in its folder of the open folder and waits up to a
     * minute for it to be ready: its [DemoNeed.ready] address answers, or its output prints that text.
     */
    suspend fun startNeed(need: DemoNeed): NeedRun {
        val base = root() ?: throw DemoException(409, "Open a folder first.")
        val cwd = base.resolve(need.cwd).normalize()
        if (!cwd.startsWith(base.normalize()) || !cwd.isDirectory()) throw DemoException(400, "${need.cwd} is not a folder of the open folder.")
        val log = withContext(Dispatchers.IO) { Files.createDirectories(dir.resolve("needs")).resolve("${need.name.replace(Regex("[^A-Za-z0-9_-]"), "_")}.log") }
        val process = runInterruptible(Dispatchers.IO) {
            ProcessBuilder("/bin/sh", "-c", need.command).directory(cwd.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start()
        }
        val id = process.pid().toString()
        started[id] = process
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (System.nanoTime() < until) {
            if (ready(need.ready, log)) return NeedRun(id, true)
            if (!process.isAlive) {
                // A command that prints its ready text and ends (a build, a seed) is ready too.
                val ready = ready(need.ready, log)
                return NeedRun(id, ready, if (ready) null else "${need.name} ended with ${process.exitValue()} before ${need.ready} answered.")
            }
            kotlinx.coroutines.delay(250)
        }
        return NeedRun(id, false, "${need.name} is running but nothing answered at ${need.ready} within a minute.")
    }

    /** Keeps [origin] as the app demos are recorded on. */
    suspend fun registerApp(origin: String): Map<String, Any?> = withContext(Dispatchers.IO) {
        UrlFilter.validate(origin)
        TestPilotFiles.write(dir.resolve("app.json"), mapOf("origin" to origin))
        mapOf("origin" to origin, "reachable" to answers(origin))
    }

    /** Starts the app with [runner] (a shell command in the open folder) when given, then keeps its [origin]. */
    suspend fun startApp(origin: String, runner: String?): Map<String, Any?> {
        UrlFilter.validate(origin)
        val run = runner?.takeIf { it.isNotBlank() }?.let { startNeed(DemoNeed("app", it, "", origin)) }
        return registerApp(origin) + mapOf("run" to run)
    }

    suspend fun deleteJob(id: String) {
        find(id)
        // The recording ends before the folder goes, so it writes nothing back into it.
        recording[id]?.let { it.cancel(); it.join() }
        jobs.remove(id)
        revision.value++
        @OptIn(kotlin.io.path.ExperimentalPathApi::class)
        withContext(Dispatchers.IO) { dir.resolve(JOBS).resolve(id).deleteRecursively() }
    }

    suspend fun cancelJob(id: String): DemoJobResponse {
        find(id)
        val running = recording[id] ?: throw DemoException(409, "Job $id is not recording.")
        running.cancel()
        running.join()
        return find(id)
    }

    suspend fun editScene(id: String, scene: String, edit: DemoSceneEdit): DemoJobResponse {
        val job = find(id)
        if (job.scenes.none { it.name == scene }) throw DemoException(404, "Job $id has no scene $scene.")
        return update(id) { current ->
            current.copy(scenes = current.scenes.map {
                if (it.name != scene) it else it.copy(say = edit.say ?: it.say, seconds = edit.seconds?.coerceIn(MIN_SECONDS, MAX_SECONDS) ?: it.seconds)
            })
        }
    }

    /** Makes the recorded job's [formats] with FFmpeg into its `files/` folder. */
    suspend fun exportJob(id: String, formats: List<String>): DemoJobResponse {
        val job = find(id)
        if (job.state != "recorded") throw DemoException(409, "Job $id is ${job.state}: only a recorded job exports.")
        formats.firstOrNull { it !in DemoExport.FORMATS }?.let { throw DemoException(400, "$it is not a format to export (${DemoExport.FORMATS.joinToString()}).") }
        val made = DemoExport(ffmpeg.program(), dir.resolve(JOBS).resolve(id), job).export(formats.distinct())
        return update(id) { it.copy(files = (it.files + made).distinct()) }
    }

    suspend fun fetchFrame(id: String, scene: String): Path {
        val job = find(id)
        val found = job.scenes.firstOrNull { it.name == scene && it.recorded } ?: throw DemoException(404, "Job $id has no frame $scene.")
        return dir.resolve(JOBS).resolve(id).resolve(FRAMES).resolve("${found.name}.jpg")
    }

    suspend fun fetchFile(id: String, name: String): Path {
        val job = find(id)
        if (!FILE_NAME.matches(name)) throw DemoException(400, "$name is not a file name.")
        if (name !in job.files) throw DemoException(404, "Job $id has no file $name.")
        return files(id).resolve(name)
    }

    // Each scene: do its action, let the page settle, take its frame.
    private suspend fun capture(id: String, scenes: List<DemoSceneResponse>) {
        val chromium = listOf("chromium", "chromium-browser", "google-chrome").firstNotNullOfOrNull(ToolPaths::find)
        val driverPath = ToolPaths.find("chromedriver")
        if (chromium == null || driverPath == null) throw DemoException(503, "Chromium and chromedriver are not installed: `apt-get install chromium chromium-driver`.")
        var driver: WebDriver? = null
        try {
            val live = runInterruptible { WebDriver.start(driverPath, chromium, listOf("--window-size=$WIDTH,$HEIGHT")).also { driver = it } }
            val frames = Files.createDirectories(dir.resolve(JOBS).resolve(id).resolve(FRAMES))
            for (scene in scenes) {
                runInterruptible {
                    perform(live, scene)
                    Thread.sleep(SETTLE_MILLIS)
                    Files.write(frames.resolve("${scene.name}.jpg"), live.jpeg())
                }
                update(id) { job -> job.copy(scenes = job.scenes.map { if (it.name == scene.name) it.copy(recorded = true) else it }) }
            }
        } finally {
            // Cancelled as Chromium came up, runInterruptible drops the driver it made: it is ended here.
            driver?.close()
        }
    }

    private fun perform(driver: WebDriver, scene: DemoSceneResponse) {
        val value = scene.value.orEmpty()
        when (scene.action) {
            "open" -> driver.open(value)
            "click" -> driver.click(driver.waitFor(value) ?: throw DemoException(422, "No \"$value\" on the page for ${scene.name}."))
            "input" -> driver.type(value)
            "key" -> driver.type(if (value.equals("enter", true)) "\uE007" else value)
            "scroll" -> driver.script("window.scrollBy(0, window.innerHeight)")
            "back" -> driver.back()
            else -> throw DemoException(422, "${scene.action} is not a step a demo replays.")
        }
    }

    private fun ready(ready: String, log: Path): Boolean = when {
        ready.isBlank() -> true
        ready.startsWith("http://") || ready.startsWith("https://") -> answers(ready)
        else -> runCatching { Files.readString(log).contains(ready) }.getOrDefault(false)
    }

    private fun answers(url: String): Boolean = runCatching {
        val request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(2)).GET().build()
        http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() < 500
    }.getOrDefault(false)

    private fun app(): String? = TestPilotFiles.read(dir.resolve("app.json"), Map::class.java)?.get("origin") as String?

    private fun files(id: String): Path = dir.resolve(JOBS).resolve(id).resolve(DemoExport.FILES)

    private suspend fun find(id: String): DemoJobResponse {
        load()
        return jobs[id] ?: throw DemoException(404, "No demo job $id.")
    }

    private suspend fun update(id: String, change: (DemoJobResponse) -> DemoJobResponse): DemoJobResponse {
        val next = jobs.computeIfPresent(id) { _, job -> change(job) } ?: throw DemoException(404, "No demo job $id.")
        save(next)
        return next
    }

    // The last word of a recording: its job may have been deleted meanwhile.
    private suspend fun settle(id: String, change: (DemoJobResponse) -> DemoJobResponse) {
        runCatching { update(id, change) }
    }

    private suspend fun save(job: DemoJobResponse) {
        jobs[job.id] = job
        withContext(Dispatchers.IO) {
            // A deleted job is not written back by its recording as it stops.
            synchronized(this@DemoService) { if (jobs.containsKey(job.id)) TestPilotFiles.write(dir.resolve(JOBS).resolve(job.id).resolve("job.json"), jobs[job.id]!!) }
        }
        revision.value++
    }

    // Jobs of an earlier run are read once; one still recording then was cut off by the stop.
    private suspend fun load() {
        if (loaded) return
        withContext(Dispatchers.IO) {
            val folder = dir.resolve(JOBS)
            if (folder.isDirectory()) folder.listDirectoryEntries().forEach { job ->
                TestPilotFiles.read(job.resolve("job.json"), DemoJobResponse::class.java)?.let {
                    jobs.putIfAbsent(it.id, if (it.state == "recording") it.copy(state = "failed", detail = "The server stopped while it was recording.") else it)
                }
            }
        }
        loaded = true
    }

    private companion object {
        const val JOBS = "jobs"
        const val FRAMES = "frames"
        const val WIDTH = 800
        const val HEIGHT = 500
        const val SETTLE_MILLIS = 300L
        const val MIN_SECONDS = 0.5
        const val MAX_SECONDS = 30.0
        val FILE_NAME = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,99}")
        val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()
    }
}
