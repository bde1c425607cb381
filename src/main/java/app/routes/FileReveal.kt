package app.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Shows a project file in the operating system's file manager — Finder's
 * selected-item reveal, Explorer's select mode, or, on other systems, the folder
 * itself or the file's parent folder via xdg-open. It never executes the file or
 * asks an editor to open it.
 */
class FileReveal(
  private val projectDir: () -> Path?,
  private val revealAction: suspend (Path) -> Unit = Opener::revealInFileManager,
) {
  /** Register the POST route. */
  fun installRoutes(route: Route) {
    route.post("/api/files/reveal") {
      // Normalizing the root makes the later startsWith check compare like with like.
      val root = projectDir()?.toAbsolutePath()?.normalize()
        ?: throw HttpException(409, "Open a folder first.")
      val body = receiveJson(call, maxBytes = 8 * 1024)
      val requested = body["path"]?.asString().orEmpty()
      // A blank path means the project root. A string Path.of cannot parse, an absolute path, or
      // one whose ".." segments climb out of the root all end in the 400 below.
      val target = runCatching {
        Path.of(requested.ifBlank { "." })
      }.getOrNull()
        ?.takeUnless { it.isAbsolute }
        ?.let { root.resolve(it).normalize() }
        ?.takeIf { it.startsWith(root) }
        ?: throw HttpException(400, "Choose a file or folder inside the open project.")

      // NOFOLLOW_LINKS counts a dangling symlink as present.
      if (!runInterruptible(Dispatchers.IO) { Files.exists(target, LinkOption.NOFOLLOW_LINKS) }) {
        throw HttpException(404, "$requested is not on disk.")
      }
      try {
        revealAction(target)
      } catch (error: Exception) {
        // Exceptions may carry no message.
        val reason = error.message ?: "no file manager"
        throw HttpException(502, "The system could not show it: $reason")
      }
      respondJson(call, mapOf("revealed" to root.relativize(target).toString()))
    }
  }

  private companion object Opener {
    suspend fun revealInFileManager(path: Path) {
      val operating = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT)
      // Order matters: "mac" is tested before the broader "win" substring.
      val command = when {
        "mac" in operating -> listOf("open", "-R", path.toString())
        "win" in operating -> listOf("explorer", "/select,$path")
        else -> listOf("xdg-open", (if (Files.isDirectory(path)) path else path.parent).toString())
      }
      // start() does not wait for the file manager to exit. Output is discarded so it cannot fill
      // a pipe, and a failure to launch surfaces as the 502 above.
      runInterruptible(Dispatchers.IO) {
        ProcessBuilder(command)
          .redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .start()
      }
    }
  }
}
