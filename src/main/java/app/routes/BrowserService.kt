package app.routes

import com.altatix.agent.browser.AgentBrowser
import com.altatix.agent.browser.FrameHistory
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The agents' browsers, one headless Chromium per folder, started on demand and kept while the server runs. */
class BrowserService(private val newSession: () -> BrowserSession = { BrowserSession() }) {
    private val browsers = ConcurrentHashMap<Path, AgentBrowser>()
    private val starting = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The folder's browser when it has been started, else null. */
    fun open(folder: Path): AgentBrowser? = browsers[folder.normalize()]

    /** The folder's browser, started on a blank page when it is not running; [BrowserStartException] when it does not start. */
    suspend fun launch(folder: Path): AgentBrowser = starting.withLock {
        val key = folder.normalize()
        browsers[key]?.let { return it }
        val session = newSession()
        session.open("about:blank", LiveCommandRouter.viewport(null, null), 1.0)
        val endpoint = session.devToolsEndpoint() ?: run {
            session.close()
            throw BrowserStartException("Chromium did not tell its DevTools port.")
        }
        val history = FrameHistory().also { it.record(scope, session) }
        AgentBrowser(session, endpoint, history).also { browsers[key] = it }
    }

    /** Ends every browser: the server is stopping, and Chromium would outlive it. */
    fun closeAll() {
        browsers.values.forEach { it.history?.stop(); it.browser.close() }
        browsers.clear()
    }
}

/** The agent's named pictures, files of [dir] (`<name>.jpg`). */
class Codec(private val dir: Path) {
    /** The picture's bytes; null when there is none or the name would leave the folder. */
    fun picture(name: String): ByteArray? {
        if (!Regex("[A-Za-z0-9._-]{1,100}").matches(name) || name.startsWith(".")) return null
        val file = dir.resolve(if (name.endsWith(".jpg")) name else "$name.jpg")
        return if (java.nio.file.Files.isRegularFile(file)) java.nio.file.Files.readAllBytes(file) else null
    }
}
