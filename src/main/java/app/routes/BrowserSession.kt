package app.routes

import com.altatix.automator.live.LiveInput
import com.altatix.automator.run.Viewport
import com.altatix.automator.spec.ScreenFrame
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/** Chromium or chromedriver is missing, or Chromium would not start. */
class BrowserStartException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/** One picture of the page as the browser shows it. */
class BrowserFrame(private val bytes: ByteArray) {
    fun jpeg(): ByteArray = bytes
}

/** What a live screen shows about its page besides the picture. */
data class PageState(
    val url: String = "",
    val title: String = "",
    val loading: Boolean = false,
    val problem: String? = null,
    val width: Int = 0,
    val height: Int = 0,
)

/**
 * One live page in headless Chromium, driven through the same chromedriver [WebDriver] the flows
 * use; what WebDriver has no call for (pictures as JPEG, input at a point, cookies, the viewport)
 * goes through chromedriver's DevTools pass-through.
 */
class BrowserSession {
    private var driver: WebDriver? = null
    // A fresh profile per session, so one sign-in never starts from another's cookies.
    private var profile: Path? = null
    private var viewport = Viewport(1280, 800)
    private var scale = 1.0
    private val page = MutableStateFlow(PageState())

    /** The page's address, title and load state, as last seen. */
    val pageState: StateFlow<PageState> = page

    /** Starts Chromium at [viewport] × [scale] and loads [url]. */
    suspend fun open(url: String, viewport: Viewport, scale: Double) {
        val chromium = listOf("chromium", "chromium-browser", "google-chrome").firstNotNullOfOrNull(ToolPaths::find)
        val driverPath = ToolPaths.find("chromedriver")
            ?: throw BrowserStartException("chromedriver is not installed.")
        chromium ?: throw BrowserStartException("Chromium is not installed.")
        val dir = runInterruptible(Dispatchers.IO) { Files.createTempDirectory("wtfcode-browser") }
        profile = dir
        val flags = listOf(
            "--disable-background-networking", "--disable-component-update", "--disable-sync",
            "--no-first-run", "--user-data-dir=$dir",
        )
        driver = try {
            runInterruptible(Dispatchers.IO) { WebDriver.start(driverPath, chromium, flags) }
        } catch (e: Exception) {
            throw BrowserStartException(e.message ?: "Chromium did not start.", e)
        }
        this.scale = scale
        try {
            setViewport(viewport)
            navigate(url)
        } catch (e: IllegalStateException) {
            // A browser that started but will not take its first page is as unusable as one that did not start.
            throw BrowserStartException(e.message ?: "Chromium did not open the page.", e)
        }
    }

    /** Pictures of the page, a few a second, until the collector stops or the browser goes. */
    fun events(): Flow<BrowserFrame> = flow {
        while (true) {
            val live = driver ?: return@flow
            val shot = try {
                runInterruptible(Dispatchers.IO) {
                    cdp(live, "Page.captureScreenshot", mapOf("format" to "jpeg", "quality" to 70)).path("data").asString()
                }
            } catch (e: Exception) {
                // A page mid-navigation cannot be pictured; a closed browser ends the frames.
                if (driver == null) return@flow else null
            }
            if (shot != null) emit(BrowserFrame(Base64.getDecoder().decode(shot)))
            runCatching { readPage(live) }
            delay(FRAME_MILLIS)
        }
    }

    suspend fun setViewport(size: Viewport) = withDriver { live ->
        viewport = size
        cdp(
            live, "Emulation.setDeviceMetricsOverride",
            mapOf("width" to size.width, "height" to size.height, "deviceScaleFactor" to scale, "mobile" to false),
        )
        readPage(live)
    }

    suspend fun navigate(url: String) = withDriver { live ->
        val problem = runCatching { live.open(url) }.exceptionOrNull()?.message
        readPage(live, problem)
    }

    suspend fun reload() = withDriver { it.call("POST", "/refresh", emptyMap<String, Any>()); readPage(it) }

    suspend fun back() = withDriver { it.back(); readPage(it) }

    suspend fun forward() = withDriver { it.call("POST", "/forward", emptyMap<String, Any>()); readPage(it) }

    /** Passes the person's pointer, keys, text and scrolling to the page. */
    suspend fun input(event: LiveInput) = withDriver { live ->
        when (event) {
            is LiveInput.Pointer -> cdp(
                live, "Input.dispatchMouseEvent",
                mapOf(
                    "type" to when (event.kind) {
                        LiveInput.Pointer.Kind.DOWN -> "mousePressed"
                        LiveInput.Pointer.Kind.UP -> "mouseReleased"
                        LiveInput.Pointer.Kind.MOVE -> "mouseMoved"
                    },
                    "x" to event.x, "y" to event.y, "clickCount" to event.clicks,
                    "button" to if (event.kind == LiveInput.Pointer.Kind.MOVE) "none" else event.button,
                ),
            )
            is LiveInput.Key -> cdp(
                live, "Input.dispatchKeyEvent",
                buildMap {
                    put("type", if (event.down) "keyDown" else "keyUp")
                    put("key", event.key)
                    // Enter submits a form only with its key code and text, as a real key sends.
                    if (event.key == "Enter") put("windowsVirtualKeyCode", 13)
                    if (event.down && event.key.length == 1) put("text", event.key)
                    if (event.down && event.key == "Enter") put("text", "\r")
                },
            )
            is LiveInput.Text -> cdp(live, "Input.insertText", mapOf("text" to event.text))
            is LiveInput.Wheel -> cdp(
                live, "Input.dispatchMouseEvent",
                mapOf("type" to "mouseWheel", "x" to event.x, "y" to event.y, "deltaX" to event.dx, "deltaY" to event.dy),
            )
        }
    }

    /** The names of the cookies and stored values the pages have set so far: what a sign-in left. */
    suspend fun names(): List<String> = withDriver { live ->
        val state = storageState(live)
        state.cookies.map { it["name"].toString() } + state.origins.flatMap { origin -> origin.localStorage.map { it["name"].orEmpty() } }
    } ?: emptyList()

    /** Writes the cookies and the page's local storage to [path] in Playwright's storage-state shape. */
    suspend fun saveTo(path: Path) {
        withDriver { live -> FindBugsFiles.write(path, storageState(live)) }
    }

    /** [events] as pictures of the page, each with the page's address and size as last seen. */
    fun screenFrames(): Flow<ScreenFrame> = events().map { frame ->
        val state = page.value
        ScreenFrame(state.url, state.width, state.height, frame.jpeg())
    }

    /** Chromium's DevTools address (`http://127.0.0.1:<port>`), from the port file it writes in its profile. */
    suspend fun devToolsEndpoint(): String? = runInterruptible(Dispatchers.IO) {
        profile?.resolve("DevToolsActivePort")?.takeIf { Files.isRegularFile(it) }
            ?.let { Files.readAllLines(it).firstOrNull()?.trim() }?.let { "http://127.0.0.1:$it" }
    }

    /** Ends the browser in order (its session, then chromedriver) and returns once it has gone. */
    suspend fun awaitClosed() {
        val live = driver ?: return
        // Cleared only once closed: a wait cut short leaves the browser for [close] to end.
        runInterruptible(Dispatchers.IO) { live.close() }
        driver = null
    }

    /** Releases whatever is left: the browser and its profile folder. */
    fun close() {
        driver?.close()
        driver = null
        profile?.let { dir -> runCatching { dir.toFile().deleteRecursively() } }
        profile = null
    }

    private suspend fun <T> withDriver(action: (WebDriver) -> T): T? {
        val live = driver ?: return null
        return runInterruptible(Dispatchers.IO) { action(live) }
    }

    private fun readPage(live: WebDriver, problem: String? = null) {
        val ready = live.script("return document.readyState").path("value").asString("complete")
        page.value = PageState(
            live.currentUrl().orEmpty(),
            live.call("GET", "/title").path("value").asString(""),
            ready != "complete",
            problem,
            viewport.width,
            viewport.height,
        )
    }

    private fun storageState(live: WebDriver): StorageState {
        val cookies = cdp(live, "Network.getAllCookies", emptyMap<String, Any>()).path("cookies").asSequence().map { cookie ->
            mapOf(
                "name" to cookie.path("name").asString(""),
                "value" to cookie.path("value").asString(""),
                "domain" to cookie.path("domain").asString(""),
                "path" to cookie.path("path").asString("/"),
                "expires" to cookie.path("expires").asDouble(-1.0),
                "httpOnly" to cookie.path("httpOnly").asBoolean(false),
                "secure" to cookie.path("secure").asBoolean(false),
                "sameSite" to cookie.path("sameSite").asString("Lax"),
            )
        }.toList()
        val stored = live.script(
            "return {origin: location.origin, localStorage: Object.keys(localStorage)" +
                ".map(k => ({name: k, value: localStorage.getItem(k)}))}",
        ).path("value")
        val origin = StoredOrigin(
            stored.path("origin").asString(""),
            stored.path("localStorage").asSequence().map { mapOf("name" to it.path("name").asString(""), "value" to it.path("value").asString("")) }.toList(),
        )
        return StorageState(cookies, listOfNotNull(origin.takeIf { it.localStorage.isNotEmpty() }))
    }

    private fun cdp(live: WebDriver, command: String, params: Map<String, Any?>): JsonNode =
        live.call("POST", "/goog/cdp/execute", mapOf("cmd" to command, "params" to params)).path("value")

    /** Playwright's storage state: what a test loads to start signed in. */
    internal data class StorageState(val cookies: List<Map<String, Any>>, val origins: List<StoredOrigin>)
    internal data class StoredOrigin(val origin: String, val localStorage: List<Map<String, String>>)

    /** Runs [code] (a function body) in the page and returns its value; null with no browser. */
    suspend fun evaluate(code: String): JsonNode? = withDriver { it.script(code).path("value") }

    private companion object {
        const val FRAME_MILLIS = 200L
    }
}
