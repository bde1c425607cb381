package app.routes

import com.altatix.automator.run.Viewport
import com.altatix.client.Json
import com.altatix.client.liveinspect.LiveInspectAndroidLaunchRequest
import com.altatix.client.liveinspect.LiveInspectFocusRequest
import com.altatix.client.liveinspect.LiveInspectModeRequest
import com.altatix.client.liveinspect.LiveInspectSwiftIosLaunchRequest
import com.altatix.client.liveinspect.LiveInspectWebAttachRequest
import com.altatix.workspace.SourceFiles
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/** One message for the inspector's page clients, already JSON. */
data class LiveInspectMessage(val json: String)

data class LiveInspectTarget(val id: String, val kind: String, val name: String, val url: String?)

data class LiveInspectStatus(
    val inspect: Boolean,
    val follow: Boolean,
    val focus: LiveInspectFocusRequest?,
    val targets: List<LiveInspectTarget>,
    val token: String,
)

data class LiveInspectPlugin(val platform: String, val available: Boolean, val reason: String?)

/** What an app's inspector plugin needs: the socket to connect to, the token its hello carries, and the platforms. */
data class LiveInspectPlugins(val endpoint: String, val token: String, val plugins: List<LiveInspectPlugin>)

/** The elements each web target showed for a focus, by target id. */
data class LiveInspectFocus(val focus: LiveInspectFocusRequest, val elements: Map<String, JsonNode?>)

/**
 * Live inspect: from a running app's element to its code (inspect mode: a click picks an element,
 * found in the open folder's files) and from code to the elements it made (follow mode or reveal).
 * Web pages are opened in headless Chromium through [BrowserSession]; apps with an inspector plugin
 * connect to `/api/liveinspect/target` and say hello with the token. iOS and Android apps need
 * devices this machine lacks ([LiveInspectDevices]).
 */
class LiveInspectService(private val root: () -> Path?, private val browsers: () -> BrowserSession = { BrowserSession() }) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val token = UUID.randomUUID().toString()
    private val out = MutableSharedFlow<LiveInspectMessage>(extraBufferCapacity = 256)
    private val targets = ConcurrentHashMap<String, Target>()
    private val sequence = AtomicLong()
    @Volatile private var inspect = false
    @Volatile private var follow = false
    @Volatile private var focused: LiveInspectFocusRequest? = null

    fun messages(): Flow<LiveInspectMessage> = out

    fun status() = LiveInspectStatus(inspect, follow, focused, targets.values.sortedBy { it.id }.map { it.view() }, token)

    fun listPlugins(): LiveInspectPlugins {
        val chromium = listOf("chromium", "chromium-browser", "google-chrome").any { ToolPaths.find(it) != null } && ToolPaths.find("chromedriver") != null
        return LiveInspectPlugins(
            TARGET_PATH, token,
            listOf(
                LiveInspectPlugin("web", chromium, if (chromium) null else "Chromium and chromedriver are needed to open web pages."),
                LiveInspectPlugin("swift-ios", false, LiveInspectDevices.IOS),
                LiveInspectPlugin("android", false, LiveInspectDevices.ANDROID),
            ),
        )
    }

    suspend fun setMode(request: LiveInspectModeRequest): LiveInspectStatus {
        inspect = request.inspect ?: inspect
        follow = request.follow ?: follow
        val mode = mapOf("type" to "mode", "inspect" to inspect, "follow" to follow)
        broadcast(mode)
        targets.values.forEach { target -> target.reply?.invoke(Json.write(mode)) }
        // Web pages take the new mode now, not at their next poll.
        targets.values.filter { it.browser != null }.forEach { pollPicks(it) }
        return status()
    }

    /** Shows [request]'s place in the targets (only its target when named; an unknown one is 404). */
    suspend fun focus(request: LiveInspectFocusRequest): LiveInspectFocus {
        val chosen = request.targetId?.let { id -> listOf(targets[id] ?: throw HttpException(404, "There is no inspect target $id.")) }
            ?: targets.values.toList()
        focused = request
        val message = mapOf("type" to "code.focus", "focus" to request)
        broadcast(message)
        chosen.forEach { it.reply?.invoke(Json.write(message)) }
        val shown = if (follow || request.reveal) chosen.filter { it.browser != null } else emptyList()
        val elements = shown.associate { it.id to highlight(it, request) }
        elements.forEach { (id, found) -> broadcast(mapOf("type" to "page.focus", "targetId" to id, "elements" to found)) }
        return LiveInspectFocus(request, elements)
    }

    suspend fun clear() {
        focused = null
        broadcast(mapOf("type" to "code.clear"))
        targets.values.forEach { target ->
            target.reply?.invoke(Json.write(mapOf("type" to "code.clear")))
            target.browser?.let { runCatching { it.evaluate("$UNMARK return true;") } }
        }
    }

    /** Opens [request]'s page in its own headless Chromium as a web target. */
    suspend fun attachWeb(request: LiveInspectWebAttachRequest): LiveInspectTarget {
        val url = request.url.trim()
        require(url.startsWith("http://") || url.startsWith("https://")) { "Live inspect opens http and https pages." }
        val browser = browsers()
        try {
            browser.open(url, Viewport(1280, 800), 1.0)
        } catch (e: BrowserStartException) {
            browser.close()
            throw HttpException(503, e.message)
        }
        val page = browser.pageState.value
        val target = Target("web-${sequence.incrementAndGet()}", "web", page.title.ifBlank { url }, page.url.ifBlank { url }, browser)
        targets[target.id] = target
        target.poller = scope.launch {
            while (isActive) {
                if (inspect) runCatching { pollPicks(target) }
                delay(POLL_MILLIS)
            }
        }
        broadcast(mapOf("type" to "target.attached", "target" to target.view()))
        return target.view()
    }

    fun listSwiftIosApps() = LiveInspectDevices.swiftIosApps()

    fun launchSwiftIos(request: LiveInspectSwiftIosLaunchRequest): LiveInspectTarget = LiveInspectDevices.launchSwiftIos(request)

    fun launchAndroid(request: LiveInspectAndroidLaunchRequest): LiveInspectTarget = LiveInspectDevices.launchAndroid(request)

    /** Ends target [targetId] (its browser, or tells its plugin); false when there is none. */
    suspend fun disconnect(targetId: String): Boolean {
        val target = targets.remove(targetId) ?: return false
        target.poller?.cancel()
        target.browser?.let { browser -> runInterruptible(Dispatchers.IO) { browser.close() } }
        target.reply?.invoke(Json.write(mapOf("type" to "disconnect")))
        broadcast(mapOf("type" to "target.detached", "targetId" to targetId))
        return true
    }

    /**
     * One frame from plugin socket [id]. Until it has said hello with the token, anything else
     * answers null (the route then closes it); after, each message is passed to the page clients
     * with its target id. [reply] sends to that socket.
     */
    fun sendCommand(id: String, text: String, reply: (String) -> Unit): Any? {
        val node = runCatching { Json.mapper.readTree(text) }.getOrNull() as? ObjectNode ?: return null
        if (targets[id] == null) {
            if (node.path("type").asString("") != "hello" || node.path("token").asString("") != token) return null
            val target = Target(id, node.path("platform").asString("plugin"), node.path("name").asString(id), node.get("url")?.asString(), reply = reply)
            targets[id] = target
            broadcast(mapOf("type" to "target.attached", "target" to target.view()))
            reply(Json.write(mapOf("type" to "mode", "inspect" to inspect, "follow" to follow)))
            return target.view()
        }
        node.put("targetId", id)
        out.tryEmit(LiveInspectMessage(node.toString()))
        return true
    }

    /** Ends every web target's browser: the server is stopping. */
    fun closeAll() {
        targets.values.forEach { target -> target.poller?.cancel(); target.browser?.close() }
        targets.clear()
    }

    fun removeClient(id: String) {
        if (targets[id]?.reply == null) return
        targets.remove(id)
        broadcast(mapOf("type" to "target.detached", "targetId" to id))
    }

    private fun broadcast(message: Any) {
        out.tryEmit(LiveInspectMessage(Json.write(message)))
    }

    /** Marks the page's elements made by the focused line: its ids and the texts between its tags, and the symbol. */
    private suspend fun highlight(target: Target, request: LiveInspectFocusRequest): JsonNode? {
        val line = runInterruptible(Dispatchers.IO) { sourceLine(request.file, request.line) }.orEmpty()
        val ids = Regex("""\bid=["']([^"']+)["']""").findAll(line).map { it.groupValues[1] }.toList()
        val texts = Regex(""">([^<>{}]+)<""").findAll(line).map { it.groupValues[1].trim() }.filter { it.length >= 2 }.toList() +
            listOfNotNull(request.symbol?.takeIf { it.length >= 2 })
        val query = Json.write(mapOf("ids" to ids, "texts" to texts, "reveal" to request.reveal))
        return target.browser?.evaluate("$DESCRIBE $UNMARK $MARK".replace("__QUERY__", query))
    }

    private fun sourceLine(file: String, line: Int): String? {
        val folder = root() ?: return null
        val path = folder.resolve(file).normalize().takeIf { it.startsWith(folder) && Files.isRegularFile(it) } ?: return null
        return SourceFiles.readText(path)?.let { String(it).lines().getOrNull(line - 1) }
    }

    /** Sets the page's pick mode and passes each element picked since to the page clients with its place in the code. */
    private suspend fun pollPicks(target: Target) {
        val picks = target.browser?.evaluate("$DESCRIBE $PICK".replace("__ON__", inspect.toString())) ?: return
        for (pick in picks) {
            val source = runInterruptible(Dispatchers.IO) { sourceOf(pick) }
            broadcast(mapOf("type" to "element.pick", "targetId" to target.id, "element" to pick, "source" to source))
        }
    }

    /** The first line in the open folder's files that has the element's id, else its text. */
    private fun sourceOf(element: JsonNode): Map<String, Any>? {
        val folder = root() ?: return null
        val needles = listOfNotNull(
            element.path("id").asString("").takeIf { it.isNotEmpty() }?.let { Regex("""\bid=["']${Regex.escape(it)}["']""") },
            element.path("text").asString("").trim().take(60).takeIf { it.length >= 2 }?.let { Regex(Regex.escape(it)) },
        )
        val files = SourceFiles.list(folder).take(MAX_FILES)
        for (needle in needles) for (file in files) {
            val text = runCatching { SourceFiles.readText(folder.resolve(file)) }.getOrNull()?.let(::String) ?: continue
            text.lines().forEachIndexed { index, line ->
                needle.find(line)?.let { return mapOf("file" to file, "line" to index + 1, "column" to it.range.first + 1) }
            }
        }
        return null
    }

    private class Target(
        val id: String,
        val kind: String,
        val name: String,
        val url: String?,
        val browser: BrowserSession? = null,
        val reply: ((String) -> Unit)? = null,
    ) {
        var poller: Job? = null

        fun view() = LiveInspectTarget(id, kind, name, url)
    }

    private companion object {
        const val TARGET_PATH = "/api/liveinspect/target"
        const val POLL_MILLIS = 500L
        const val MAX_FILES = 5000

        /** An element as the clients see it: tag, id, text and a CSS path to find it again. */
        const val DESCRIBE = """
            const d = e => { const path = []; for (let n = e; n && n.nodeType === 1 && n !== document.documentElement; n = n.parentElement) {
              let i = 1; for (let s = n.previousElementSibling; s; s = s.previousElementSibling) if (s.tagName === n.tagName) i++;
              path.unshift(n.tagName.toLowerCase() + ':nth-of-type(' + i + ')'); }
              return {tag: e.tagName.toLowerCase(), id: e.id || null, text: (e.innerText || '').trim().slice(0, 80), selector: path.join(' > ')}; };"""
        const val UNMARK = """document.querySelectorAll('[data-wtfcode-focus]').forEach(e => { e.style.outline = ''; e.removeAttribute('data-wtfcode-focus'); });"""
        const val MARK = """
            const q = __QUERY__; const own = e => Array.from(e.childNodes).filter(n => n.nodeType === 3).map(n => n.textContent).join('').trim();
            const hits = Array.from(document.querySelectorAll('body *')).filter(e => (e.id && q.ids.includes(e.id)) || (own(e) && q.texts.some(t => own(e).includes(t)))).slice(0, 20);
            hits.forEach(e => { e.setAttribute('data-wtfcode-focus', ''); e.style.outline = '2px solid #e5007a'; if (q.reveal) e.scrollIntoView({block: 'center'}); });
            return hits.map(d);"""
        /** Installs the click catcher once per document; in pick mode a click picks instead of acting. */
        const val PICK = """
            if (!window.__wtfcode) { window.__wtfcode = {picks: [], on: false};
              document.addEventListener('click', e => { if (!window.__wtfcode.on) return; e.preventDefault(); e.stopPropagation(); window.__wtfcode.picks.push(d(e.target)); }, true); }
            window.__wtfcode.on = __ON__; return window.__wtfcode.picks.splice(0);"""
    }
}
