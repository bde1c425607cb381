package app.routes

import io.ktor.http.HttpMethod
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.httpMethod
import io.ktor.server.response.header
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Serves the browser UI's built assets.
 *
 * Resolution falls through two layers (classpath first, disk second):
 *   - a "web/" folder on the classpath, read via `getResourceAsStream`;
 *   - otherwise `deployable/web-ui/dist` or `../web-ui/dist`, relative to the
 *     working directory, read straight off disk.
 *
 * Cache headers:
 *   - Hashed build artifacts under `assets/...` are cached forever (`immutable`).
 *   - HTML files are `no-cache` so a redeploy is picked up on next navigation.
 *   - Anything else keeps the framework default.
 */
class WebUiServer {
  /** Serve the requested UI asset or the SPA entry document. */
  suspend fun serve(call: ApplicationCall) {
    if (call.request.httpMethod != HttpMethod.Get) {
      throw HttpException(405, "Method not allowed")
    }
    val relative = if (requestPath(call) == "/") "index.html" else requestPath(call).removePrefix("/")
    // Blocks path traversal. Any ".." is rejected, even inside a name like "a..b", and a leading
    // dot also hides dotfiles such as ".env".
    if (relative.startsWith('/') || relative.contains("..") || relative.startsWith('.')) {
      throw HttpException(404, "Not found")
    }
    // Only a missing index.html gets the build hint; other misses are a plain 404.
    val bytes = loadAsset(relative) ?: if (relative != "index.html") {
      throw HttpException(404, "Not found")
    } else {
      throw HttpException(404, "The UI is not built. Run: pnpm --dir deployable/web-ui build")
    }
    val cacheControl = cacheControlFor(relative)
    if (cacheControl != null) {
      call.response.header("Cache-Control", cacheControl)
    }
    // Unknown or missing extensions fall back to octet-stream; "LICENSE" looks up the key "".
    respondBytes(call, 200, mimeTypes[relative.substringAfterLast('.', "")] ?: "application/octet-stream", bytes)
  }

  /** Loads [path] from the classpath or, failing that, from the first disk location holding it. */
  suspend fun loadAsset(path: String): ByteArray? = runInterruptible(Dispatchers.IO) {
    // Classpath wins; use() closes the stream before returning.
    this::class.java.getResourceAsStream(WEB_RESOURCE_PREFIX + path)?.use { return@runInterruptible it.readAllBytes() }
    // Only regular files are served, from the first root holding one; directories fall through to
    // null.
    val onDisk = WEB_ROOTS.map { it.resolve(path) }
      .firstOrNull { Files.isRegularFile(it) }
      ?: return@runInterruptible null
    Files.readAllBytes(onDisk)
  }

  /** Cache policy and the asset lookup tables. */
  companion object {
    // Hashed assets look like `<name>-<8 chars>.<ext>`.
    private val hashedAssetPattern = Regex(""".+-[A-Za-z0-9_-]{8}\.[a-z0-9]+""")
    /**
     * Both roots resolve against the process working directory, so results depend on where the
     * server was launched.
     */
    private val WEB_ROOTS = listOf(Path.of("deployable/web-ui/dist"), Path.of("../web-ui/dist"))
    private const val WEB_RESOURCE_PREFIX = "/web/"

    private val mimeTypes = mapOf(
      "html" to "text/html; charset=utf-8",
      "js" to "text/javascript",
      "css" to "text/css",
      "svg" to "image/svg+xml",
      "json" to "application/json",
      "woff2" to "font/woff2",
      "woff" to "font/woff",
      "ttf" to "font/ttf",
      "png" to "image/png",
      "ico" to "image/x-icon",
      "map" to "application/json",
      "wasm" to "application/wasm",
    )

    /**
     * Returns the `Cache-Control` header to send for [path] (relative to the dist
     * folder, no leading slash) — or null to leave the framework default in place.
     *
     * HTML files: `no-cache`. Hashed files under `assets/`:
     * `public, max-age=31536000, immutable`.
     */
    fun cacheControlFor(path: String): String? = when {
      path.endsWith(".html") -> "no-cache"
      // Only the file name is matched: "assets/index-AbC123xy.js" is cached forever,
      // "assets/logo.svg" is not.
      path.startsWith("assets/") && hashedAssetPattern.matches(path.substringAfterLast('/')) ->
        "public, max-age=31536000, immutable"

      else -> null
    }
  }
}
