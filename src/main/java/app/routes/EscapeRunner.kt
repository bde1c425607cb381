package app.routes

import com.altatix.projectmodel.go.GoBuildOptions
import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** One compiler remark; [kind] is escape, noescape, inline, bce or other. */
data class EscapeAnnotation(val file: String, val line: Int, val column: Int, val kind: String, val message: String)

/**
 * The gc compiler's escape-analysis, inlining and bounds-check remarks on the package that holds
 * [target]: `go build -gcflags='-m -d=ssa/check_bce/debug=1'` prints them as `file:line:col: text`
 * (and replays them when the build is cached).
 */
object EscapeRunner {
    private val remark = Regex("^(.+?\\.go):(\\d+):(\\d+): (.*)$")

    fun run(go: String, dir: Path, target: String, opts: GoBuildOptions): List<EscapeAnnotation> {
        val pkg = "./" + target.substringBeforeLast('/', ".")
        val argv = listOf(go, "build", "-gcflags=-m -d=ssa/check_bce/debug=1", "-o", if (File.separatorChar == '\\') "NUL" else "/dev/null") +
            BuildSupport.flagsFor(opts) + pkg
        val process = ProcessBuilder(argv).directory(dir.toFile()).redirectErrorStream(true)
            .apply { environment().putAll(BuildSupport.environmentFor(opts)) }.start()
        val output = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly()
        return output.lineSequence().mapNotNull { remark.find(it.trim()) }.map {
            val (file, line, column, message) = it.destructured
            EscapeAnnotation(file.removePrefix("./"), line.toInt(), column.toInt(), kindOf(message), message)
        }.distinct().toList()
    }

    private fun kindOf(message: String): String = when {
        "does not escape" in message -> "noescape"
        "escapes to heap" in message || message.startsWith("moved to heap") || message.startsWith("leaking param") -> "escape"
        "inlin" in message -> "inline"
        message.startsWith("Found Is") -> "bce"
        else -> "other"
    }
}
