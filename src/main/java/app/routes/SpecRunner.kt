package app.routes

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.client.Json
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.step.FlowStep
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/** The Playwright project that runs spec files, when one is installed (see AppPaths.findPlaywrightTest). */
class PlaywrightTest(val project: Path?)

/**
 * Runs browser tests in headless Chromium: a flow's commands through chromedriver (WebDriver on a
 * loopback port), a Playwright spec through the Playwright project's own runner.
 */
class SpecRunner(private val test: PlaywrightTest) {

    fun streamSpecEvents(run: SpecRun): Flow<SpecEvent> = flow {
        val spec = run.spec
        if (spec != null) emit(runSpec(run, spec)) else runFlow(run, run.yaml.orEmpty())
    }.flowOn(Dispatchers.IO)

    /** A Playwright spec runs with the project's `playwright test` and its JUnit report. */
    private suspend fun runSpec(run: SpecRun, spec: Path): SpecEvent.Done {
        val project = test.project ?: return SpecEvent.Done(
            CheckStatus.BLOCKED,
            "Playwright is not set up on this machine (WTFCODE_PLAYWRIGHT_TEST names none): " +
                "write the test as a flow with a url instead.",
        )
        val report = run.pictures.resolve("report.xml")
        val command = listOf(project.resolve("node_modules/.bin/playwright").toString(), "test", spec.toString(), "--reporter=junit")
        val exit = TestRunner().run(
            command, project, run.pictures.resolve("log.txt"), mapOf("PLAYWRIGHT_JUNIT_OUTPUT_NAME" to report.toString()),
        )
        val failed = com.altatix.unittests.report.JUnitReport.read(listOf(report)).filter { it.message != null }
        return SpecEvent.Done(
            if (exit == 0) CheckStatus.PASSED else CheckStatus.FAILED,
            failed.firstOrNull()?.message ?: if (exit == 0) null else "playwright test ended with $exit",
            command = command.joinToString(" "),
        )
    }

    private suspend fun FlowCollector<SpecEvent>.runFlow(run: SpecRun, yaml: String) {
        val (header, commands) = try {
            parse(yaml)
        } catch (e: Exception) {
            emit(SpecEvent.Done(CheckStatus.FAILED, "The flow is not YAML a flow takes: ${e.message}"))
            return
        }
        val url = header?.path("url")?.asString()?.takeIf { it.isNotBlank() }
            ?: return emit(SpecEvent.Done(CheckStatus.FAILED, "The flow names no url: its header is `url: http://127.0.0.1:<port>` then `---`."))
        val chromium = listOf("chromium", "chromium-browser", "google-chrome").firstNotNullOfOrNull(ToolPaths::find)
        val driverPath = ToolPaths.find("chromedriver")
        if (chromium == null || driverPath == null) {
            return emit(SpecEvent.Done(CheckStatus.BLOCKED, "Chromium and chromedriver are not installed: `apt-get install chromium chromium-driver`."))
        }
        val driver = try {
            // A run stopped while Chromium starts still gets its driver, for the finally below to close.
            withContext(NonCancellable) { runInterruptible { WebDriver.start(driverPath, chromium) } }
        } catch (e: Exception) {
            return emit(SpecEvent.Done(CheckStatus.BLOCKED, "Chromium did not start: ${e.message}"))
        }
        try {
            run.signIn?.let { file -> runInterruptible { driver.signIn(file, url) } }
            val pictures = mutableListOf<String>()
            commands.forEachIndexed { index, command ->
                val (name, value) = commandOf(command)
                val error = try {
                    runInterruptible { perform(driver, url, name, value, run.pictures, pictures) }
                } catch (e: Exception) {
                    e.message ?: e.javaClass.simpleName
                }
                val picture = if (error != null) runInterruptible { driver.picture(run.pictures, "step-${index + 1}") } else null
                emit(SpecEvent.Step(FlowStep(index + 1, "$name${value?.let { ": $it" } ?: ""}", if (error == null) "PASSED" else "FAILED", error, picture)))
                if (error != null) {
                    return emit(SpecEvent.Done(CheckStatus.FAILED, "Step ${index + 1} ($name) failed: $error", driver.currentUrl(), pictures + picture!!))
                }
            }
            emit(SpecEvent.Done(CheckStatus.PASSED, page = driver.currentUrl(), pictures = pictures))
        } finally {
            driver.close()
        }
    }

    /** The flow's header document (with the url) and its list of commands. */
    private fun parse(yaml: String): Pair<JsonNode?, List<JsonNode>> {
        val documents = yamlMapper.readerFor(JsonNode::class.java).readValues<JsonNode>(yaml).readAll()
        val header = documents.firstOrNull { it.isObject }
        return header to documents.filter { it.isArray }.flatMap { it.toList() }
    }

    /** `- back` is a name alone; `- tapOn: Sign in` and `- tapOn: {text: Sign in}` carry a value. */
    private fun commandOf(node: JsonNode): Pair<String, String?> {
        if (!node.isObject) return node.asString() to null
        val (name, value) = node.properties().first().let { it.key to it.value }
        val text = when {
            value.isObject -> value.path("text").asString(null) ?: value.path("id").asString(null)?.let { "#$it" }
            value.isNull -> null
            else -> value.asString()
        }
        return name to text
    }

    /** Does one Maestro command in the browser; returns null when it passed, else what went wrong. */
    private fun perform(driver: WebDriver, url: String, name: String, value: String?, dir: Path, pictures: MutableList<String>): String? {
        when (name) {
            "launchApp" -> driver.open(url)
            "openLink" -> driver.open(value ?: url)
            "tapOn" -> driver.click(driver.waitFor(value ?: return "tapOn names no text") ?: return "No \"$value\" on the page.")
            "inputText" -> driver.type(value.orEmpty())
            "pressKey" -> driver.type(if (value.equals("enter", true)) "\uE007" else value.orEmpty())
            "assertVisible" -> driver.waitFor(value ?: return "assertVisible names no text") ?: return "\"$value\" is not on the page."
            "assertNotVisible" -> if (driver.find(value.orEmpty()) != null) return "\"$value\" is on the page."
            "back" -> driver.back()
            "scroll" -> driver.script("window.scrollBy(0, window.innerHeight)")
            "takeScreenshot" -> pictures += driver.picture(dir, value ?: "picture-${pictures.size + 1}")
            "waitForAnimationToEnd" -> Thread.sleep(500)
            else -> return "$name does not run in the browser."
        }
        return null
    }

    private companion object {
        val yamlMapper = YAMLMapper.builder().build()
    }
}

/** The few WebDriver calls a flow needs, on chromedriver at a loopback port; [BrowserSession] drives a live page through it. */
internal class WebDriver(private val process: Process, private val base: String, private val session: String) {
    fun open(url: String) = call("POST", "/url", mapOf("url" to url))

    fun back() = call("POST", "/back", emptyMap<String, Any>())

    fun currentUrl(): String? = runCatching { call("GET", "/url").path("value").asString() }.getOrNull()

    fun script(code: String) = call("POST", "/execute/sync", mapOf("script" to code, "args" to emptyList<Any>()))

    /** The element showing [text] (or `#id`): its text, label, placeholder or value. */
    fun find(text: String): String? {
        val quoted = if ('\'' in text) "concat('${text.replace("'", "', \"'\", '")}')" else "'$text'"
        val xpath = if (text.startsWith("#")) "//*[@id='${text.drop(1)}']" else
            "//*[normalize-space(text())=$quoted or @aria-label=$quoted or @placeholder=$quoted or @value=$quoted]" +
                " | //*[not(*) and contains(normalize-space(.), $quoted)]"
        val found = call("POST", "/elements", mapOf("using" to "xpath", "value" to xpath)).path("value")
        return found.firstOrNull { element ->
            call("GET", "/element/${element.elementId()}/displayed").path("value").asBoolean()
        }?.elementId()
    }

    /** Waits up to five seconds for [text] to show, as Maestro does. */
    fun waitFor(text: String): String? {
        val until = System.nanoTime() + Duration.ofSeconds(5).toNanos()
        while (true) {
            find(text)?.let { return it }
            if (System.nanoTime() > until) return null
            Thread.sleep(200)
        }
    }

    fun click(element: String) = call("POST", "/element/$element/click", emptyMap<String, Any>())

    /**
     * The kept sign-in (`sign-in.json` that ProjectApi keeps, cookies as `{name, value, domain, path}`), [file], for
     * [origin]: WebDriver sets a cookie only for the page it shows, so the app's origin is opened first.
     */
    fun signIn(file: Path, origin: String) {
        if (!Files.isRegularFile(file)) return
        val cookies = Json.mapper.readTree(file.toFile()).path("cookies")
        val host = URI(origin).host
        val ours = cookies.toList().filter { cookie ->
            val domain = cookie.path("domain").asString("").trimStart('.')
            domain.isEmpty() || host == domain || host.endsWith(".$domain")
        }
        if (ours.isEmpty()) return
        open(origin)
        ours.forEach { cookie ->
            val set = mapOf("name" to cookie.path("name").asString(""), "value" to cookie.path("value").asString(""), "path" to cookie.path("path").asString("/"))
            call("POST", "/cookie", mapOf("cookie" to set))
        }
    }

    fun type(text: String) {
        val active = call("GET", "/element/active").path("value").elementId()
        call("POST", "/element/$active/value", mapOf("text" to text))
    }

    fun picture(dir: Path, name: String): String {
        val file = Files.createDirectories(dir).resolve("${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}.png")
        Files.write(file, Base64.getDecoder().decode(call("GET", "/screenshot").path("value").asString()))
        return file.toString()
    }

    fun close() {
        runCatching { request("DELETE", "$base/session/$session", null) }
        process.descendants().forEach { it.destroy() }
        process.destroy()
    }

    fun call(method: String, path: String, body: Any? = null): JsonNode {
        val answer = request(method, "$base/session/$session$path", body)
        answer.path("value").path("error").asString(null)?.let { error ->
            throw IllegalStateException(answer.path("value").path("message").asString(error).lineSequence().first())
        }
        return answer
    }

    private fun JsonNode.elementId(): String = properties().first { it.key.startsWith("element-") }.value.asString()

    companion object {
        private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).proxy(java.net.ProxySelector.of(null)).build()

        private fun request(method: String, url: String, body: Any?): JsonNode {
            val publisher = body?.let { HttpRequest.BodyPublishers.ofString(Json.write(it)) } ?: HttpRequest.BodyPublishers.noBody()
            val request = HttpRequest.newBuilder(URI.create(url)).method(method, publisher)
                .header("Content-Type", "application/json").timeout(Duration.ofSeconds(60)).build()
            return Json.mapper.readTree(http.send(request, HttpResponse.BodyHandlers.ofString()).body())
        }

        /** Starts chromedriver on a free loopback port and opens a headless Chromium session on it. */
        fun start(driver: Path, chromium: Path, extraArgs: List<String> = emptyList()): WebDriver {
            val port = ServerSocket(0).use { it.localPort }
            val process = ProcessBuilder(driver.toString(), "--port=$port").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            val base = "http://127.0.0.1:$port"
            try {
                val until = System.nanoTime() + Duration.ofSeconds(15).toNanos()
                while (runCatching { request("GET", "$base/status", null).path("value").path("ready").asBoolean() }.getOrNull() != true) {
                    check(System.nanoTime() < until && process.isAlive) { "chromedriver did not start." }
                    Thread.sleep(100)
                }
                val options = mapOf(
                    "binary" to chromium.toString(),
                    "args" to listOf("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--window-size=1280,800") + extraArgs,
                )
                val capabilities = mapOf("capabilities" to mapOf("alwaysMatch" to mapOf("browserName" to "chrome", "goog:chromeOptions" to options)))
                val opened = request("POST", "$base/session", capabilities).path("value")
                val session = opened.path("sessionId").asString(null)
                    ?: throw IllegalStateException(opened.path("message").asString("Chromium did not start."))
                return WebDriver(process, base, session)
            } catch (e: Exception) {
                // Chromium outlives chromedriver: a session cut short mid-start has to be ended too.
                process.descendants().forEach { it.destroy() }
                process.destroy()
                throw e
            }
        }
    }

    /** A JPEG picture of the page (all of it when [fullPage]) through CDP: WebDriver's own screenshots are PNG. */
    fun jpeg(fullPage: Boolean = false): ByteArray {
        val params = mapOf("format" to "jpeg", "quality" to 70, "captureBeyondViewport" to fullPage)
        val shot = call("POST", "/goog/cdp/execute", mapOf("cmd" to "Page.captureScreenshot", "params" to params))
        return Base64.getDecoder().decode(shot.path("value").path("data").asString())
    }
}
