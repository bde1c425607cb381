package app.routes

import com.altatix.findbugs.WebEngine
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds

/** What the machine has for running tests: each tool with where it is, or null when absent. */
class EnvironmentProbe(private val dir: Path, private val port: Int) {
    fun tools(maestro: Path?): Map<String, Path?> = mapOf(
        "chromium" to listOf("chromium", "chromium-browser", "google-chrome").firstNotNullOfOrNull(ToolPaths::find),
        "chromedriver" to ToolPaths.find("chromedriver"),
        "maestro" to maestro,
        "adb" to ToolPaths.find("adb"),
        "git" to ToolPaths.find("git"),
    )

    /** Where runs are kept and the port Maestro's driver takes, for the report. */
    fun where(): Map<String, Any> = mapOf("runs" to dir.toString(), "maestroPort" to port)
}

/** Says what this machine lacks before tests can run, and fetches what the app can install. */
class EnvironmentSetup(private val probe: EnvironmentProbe, private val config: MaestroConfig) {
    fun setup(): Map<String, Any?> {
        val tools = probe.tools(config.resolve())
        val needs = mapOf(
            "chromium" to "web flows run in headless Chromium: apt-get install chromium",
            "chromedriver" to "web flows drive Chromium through chromedriver: apt-get install chromium-driver",
            "maestro" to "flows on a device run with Maestro: `install maestro`",
            "adb" to "Android devices are reached with adb: apt-get install adb",
            "git" to "`changes` reads the Git review range: apt-get install git",
        )
        return mapOf(
            "ready" to tools.filterValues { it != null }.mapValues { it.value.toString() },
            "missing" to tools.filterValues { it == null }.keys.map { mapOf("need" to it, "why" to needs[it]) },
            "dismissed" to dismissed.sorted(),
        ) + probe.where()
    }

    /** The setup report for web flows in [web]. */
    fun install(web: WebEngine): Map<String, Any?> = setup() + ("web" to web)

    /** Install prompts the person closed, so the app does not offer them again. */
    private val dismissed = ConcurrentHashMap.newKeySet<String>()

    fun dismissPrompt(id: String) {
        dismissed += id
    }

    /** Installs [need], telling [progress] how long it took; downloads go through [MaestroDevices]. */
    fun install(need: String, progress: (Duration) -> Unit): Map<String, Any?> {
        require(need in setOf("maestro", "chromedriver")) { "The app installs maestro or chromedriver, not $need." }
        val started = System.nanoTime()
        val installed = MaestroDevices.install(need)
        progress((System.nanoTime() - started).nanoseconds)
        return mapOf("need" to need, "installed" to installed.toString())
    }
}
