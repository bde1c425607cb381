package app.routes

import com.altatix.client.Json
import com.altatix.projectmodel.go.GoBuildContext
import com.altatix.projectmodel.go.GoBuildOptions
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Each project's Go build options, kept as JSON in the app's data folder for it, and what they mean for the go command. */
object BuildSupport {
    private const val OPTIONS_FILE = "go-build.json"

    /** The saved options of the mapped [root]; none saved means the host's defaults. */
    fun optionsFor(root: Path): GoBuildOptions {
        val file = root.resolve(OPTIONS_FILE)
        if (!Files.isRegularFile(file)) return GoBuildOptions()
        return Json.mapper.readValue(Files.readString(file), GoBuildOptions::class.java)
    }

    suspend fun applyOptions(projectRoot: Path, options: GoBuildOptions) = runInterruptible(Dispatchers.IO) {
        Files.createDirectories(projectRoot)
        Files.writeString(projectRoot.resolve(OPTIONS_FILE), Json.write(options))
    }

    /** The target of [options] on a host of [goos]/[goarch]; as in Go, cgo is off by default when cross-building. */
    fun contextFor(options: GoBuildOptions, goos: String, goarch: String): GoBuildContext {
        val targetOs = options.goos ?: goos
        val targetArch = options.goarch ?: goarch
        return GoBuildContext(targetOs, targetArch, options.cgoEnabled ?: (targetOs == goos && targetArch == goarch), options.tags)
    }

    /** The host's GOOS, from the JVM's name for the system ("Mac OS X", "Windows 11", "Linux"). */
    fun defaultGoos(): String = System.getProperty("os.name").lowercase(Locale.ROOT).substringBefore(' ').replace("mac", "darwin")

    fun defaultGoarch(): String = when (val arch = System.getProperty("os.arch")) {
        "x86_64" -> "amd64"
        "aarch64" -> "arm64"
        "x86", "i386", "i686" -> "386"
        else -> arch
    }

    fun flagsFor(options: GoBuildOptions): List<String> =
        if (options.tags.isEmpty()) emptyList() else listOf("-tags=${options.tags.joinToString(",")}")

    /** The variables that make the go command build for [options]; unset ones keep the go command's defaults. */
    fun environmentFor(options: GoBuildOptions): Map<String, String> = buildMap {
        options.goos?.let { put("GOOS", it) }
        options.goarch?.let { put("GOARCH", it) }
        options.cgoEnabled?.let { put("CGO_ENABLED", if (it) "1" else "0") }
    }
}
