/*
 * Builds a React preview bundle for the open workspace by running a bundled Node.js compiler
 * script. The script's archive is unpacked into a temp directory on first use. A semaphore then
 * lets at most two compiler processes run at once. The input is sent as JSON on stdin, and stdout
 * is parsed back as a bundle. A missing Node, a timeout or a failed run each become an HTTP 422.
 */
package app.routes

import com.altatix.cli.preview.ReactPreviewBundle
import com.altatix.cli.preview.ReactPreviewInput
import com.altatix.client.Json
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Builds React preview bundles with a lazily extracted compiler; at most two builds run at once. */
class ReactPreviewBuilder(
  private val workspace: CallChainFetcher,
  private val processRunner: ProcessRunner = ProcessRunnerImpl(),
) {
  private val semaphore = Semaphore(2)
  private val compilerPath by lazy(::extractCompiler)

  suspend fun buildPreview(input: ReactPreviewInput): ReactPreviewBundle {
    val workspaceRoot = workspace.root() ?: throw HttpException(404, "Open a workspace to preview this component.")
    // Extraction is blocking file I/O, so the first access runs on the IO dispatcher. The
    // synchronized lazy delegate means concurrent first callers extract only once, and a thrown
    // error is retried on the next access.
    val compiler = runInterruptible(Dispatchers.IO) { compilerPath }
    semaphore.withPermit {
      val result = try {
        // Only allowlisted variables are passed, matched by uppercased name, so a Windows "Path"
        // still matches PATH.
        processRunner.run(
            ProcessSpec(
                listOf("node", compiler.toString(), workspaceRoot.toString()),
                workingDirectory = compiler.parent,
                allowedEnvironment = System.getenv()
                    .filterKeys { it.uppercase(Locale.ROOT) in allowedEnvNames },
                inheritEnvironment = false),
            45.toDuration(DurationUnit.SECONDS),
            stdin = Json.mapper.writeValueAsString(input),
        )
      } catch (_: ProcessException.ExecutableNotFoundException) {
        throw HttpException(422, "React Preview needs Node.js on PATH.")
      } catch (_: ProcessException.ProcessTimeoutException) {
        throw HttpException(422, "The React preview took longer than 45 seconds to build.")
      }
      // A nonzero dropped count fails the build even when the exit was ok; only the last 20 stderr
      // lines are logged.
      if (!result.ok || result.dropped > 0) {
        System.err.println("React preview compiler exited ${result.exitCode}: ${result.errors.trim().lines().takeLast(20).joinToString("\n")}")
        throw HttpException(
            422,
            "The React preview compiler stopped before it returned a bundle. Rebuild the preview to try again.",
        )
      }
      return Json.mapper.readValue(result.output, ReactPreviewBundle::class.java)
    }
  }

  private fun extractCompiler(): Path {
    val archive = javaClass.getResourceAsStream("/react-preview.zip")
        ?: throw HttpException(503, "The React preview compiler is missing from this build.")
    val directory = Files.createTempDirectory("sample-react-preview-")
    directory.toFile().deleteOnExit()
    ZipInputStream(archive).use { zip ->
      generateSequence { zip.nextEntry }.forEach { entry ->
        val out = directory.resolve(entry.name).normalize()
        // Rejects entries whose normalized path leaves the temp directory, e.g. "../x".
        check(out.startsWith(directory)) { "Invalid React preview compiler archive." }
        if (entry.isDirectory) Files.createDirectories(out)
        else {
          Files.createDirectories(out.parent)
          Files.copy(zip, out)
        }
        // Entries are registered after the directory, and deleteOnExit deletes in reverse order,
        // so files go before their directory.
        out.toFile().deleteOnExit()
        zip.closeEntry()
      }
    }
    // The returned path is not checked to exist, so a missing compiler.cjs only shows up when node
    // runs it.
    return directory.resolve("compiler.cjs")
  }

  companion object {
    private val allowedEnvNames =
        setOf("PATH", "TMPDIR", "TEMP", "TMP", "SYSTEMROOT", "WINDIR", "SYSTEMDRIVE", "PATHEXT")
  }
}
