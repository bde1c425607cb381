package app.routes

import com.altatix.client.response.GoVulnFindingResponse
import com.altatix.client.response.GoVulnReportResponse
import com.altatix.client.response.GoVulnTraceFrameResponse
import com.altatix.projectmodel.go.GoVulnReport
import java.nio.file.Files
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.TimeUnit

// Maps govulncheck reports, finds the govulncheck binary, resolves file paths and glob patterns,
// runs external processes and lists profile files.
class GoDiagnosticsMapper(
  private val pathMapper: (Path) -> Path,
  private val runner: ProjectState,
  private val config: DebugRegistry,
) {
  companion object {
    private val ignoredDirs = setOf("target", "node_modules", "vendor", "build", "dist")
  }

  private fun mapVulnReport(report: GoVulnReport): GoVulnReportResponse = GoVulnReportResponse(
    reachableCount = report.reachableCount,
    importedCount = report.importedCount,
    moduleOnlyCount = report.moduleOnlyCount,
    findings = report.findings.map { f ->
      GoVulnFindingResponse(
        osvId = f.osvId,
        summary = f.summary,
        aliases = f.aliases,
        module = f.module,
        foundVersion = f.foundVersion,
        fixedVersion = f.fixedVersion,
        reachability = f.reachability,
        trace = f.trace.map { t ->
          GoVulnTraceFrameResponse(t.module, t.pkg, t.function, t.file, t.line)
        },
      )
    },
  )

  private fun findGovulncheckBinary(): Path? {
    val fromPath = ToolLocator().find("govulncheck")
    if (fromPath != null) return fromPath
    val home = System.getProperty("user.home") ?: return null
    val homePath = Path.of(home)
    // A non-blank GOPATH is tried before ~/go/bin.
    return listOfNotNull(
      System.getenv("GOPATH")?.takeIf { it.isNotBlank() }?.let { Path.of(it) }?.resolve("bin/govulncheck"),
      homePath.resolve("go/bin/govulncheck"),
    ).firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
  }

  // Resolves the output file against the root first, then next to the base file; falls back to an sqlc config.
  private fun resolveFilePath(
    root: Path,
    baseFile: Path,
    target: String?,
    outputFile: String?,
  ): String? {
    outputFile?.takeIf { it.isNotBlank() }?.let { relative ->
      val direct = root.resolve(relative.trimStart('/')).normalize()
      // The leading '/' is trimmed so the path resolves under root, and the startsWith check drops
      // anything that normalizes outside it.
      if (direct.startsWith(root) && Files.isRegularFile(direct)) {
        return root.relativize(direct).toString().replace('\\', '/')
      }
      val sibling = baseFile.parent?.resolve(relative.trimStart('/'))?.normalize()
      if (sibling != null && sibling.startsWith(root) && Files.isRegularFile(sibling)) {
        return root.relativize(sibling).toString().replace('\\', '/')
      }
    }
    // The fallback returns a bare file name, which is root-relative like the other results.
    if (target?.lowercase(Locale.ROOT)?.contains("sqlc") == true) {
      listOf("sqlc.yaml", "sqlc.yml", "sqlc.json").forEach { name ->
        if (Files.isRegularFile(root.resolve(name))) return name
      }
    }
    return null
  }

  // Expands embed-style patterns relative to the base file's directory into root-relative file paths.
  private fun matchPatterns(root: Path, baseFile: Path, patterns: List<String>): List<String> {
    val baseDir = baseFile.parent ?: return emptyList()
    // A linked set removes paths matched by more than one pattern.
    val paths = linkedSetOf<String>()
    patterns.forEach { raw ->
      val pattern = raw.removePrefix("all:").trim().trimStart('/')
      // Patterns with a ".." segment are dropped so they cannot reach above the base file's
      // directory; the "all:" prefix is stripped.
      if (pattern.isEmpty() || pattern.split('/').any { it == ".." }) return@forEach

      val direct = baseDir.resolve(pattern).normalize()
      if (direct.startsWith(baseDir) && Files.isRegularFile(direct)) {
        paths += root.relativize(direct).toString().replace('\\', '/')
        return@forEach
      }
      if (direct.startsWith(baseDir) && Files.isDirectory(direct)) {
        runCatching {
          Files.walk(direct, 4).use { stream ->
            stream.filter { Files.isRegularFile(it) }.limit(20).forEach { path ->
              paths += root.relativize(path).toString().replace('\\', '/')
            }
          }
        }
        return@forEach
      }

      // Invalid glob syntax skips the pattern instead of failing the whole call.
      val matcher = runCatching { FileSystems.getDefault().getPathMatcher("glob:$pattern") }.getOrNull() ?: return@forEach
      runCatching {
        Files.walk(baseDir, 4).use { stream ->
          stream.filter { Files.isRegularFile(it) }.forEach { path ->
            val rel = baseDir.relativize(path)
            // The cap of 25 counts paths from every earlier pattern, so later globs may add
            // nothing once it is reached.
            if (paths.size < 25 && matcher.matches(rel)) {
              paths += root.relativize(path).toString().replace('\\', '/')
            }
          }
        }
      }
    }
    return paths.sorted().take(25)
  }

  private fun runProcess(
    dir: Path,
    command: List<String>,
    env: Map<String, String>,
    timeoutSeconds: Long,
  ): Pair<Int, String> {
    val process = ProcessBuilder(command)
      .directory(dir.toFile())
      .redirectErrorStream(true)
      .apply { environment().putAll(env) }
      .start()
    // Output is read to end of stream before waiting, so a chatty process cannot fill the pipe and
    // stall; stderr arrives merged into the same text.
    val output = process.inputStream.bufferedReader().readText()
    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
      process.destroyForcibly()
      // An exit code of -1 marks a timeout, and whatever output was already read is kept.
      return -1 to "$output\nTimed out after ${timeoutSeconds}s."
    }
    return process.exitValue() to output
  }

  // Lists up to 30 pprof profile files under the root, skipping hidden and ignored directories.
  private fun findProfileFiles(root: Path): List<String> {
    val results = mutableListOf<String>()
    runCatching {
      Files.walk(root, 6).use { stream ->
        val iterator = stream.iterator()
        // The walk stops at 30 matches before sorting, so the result is the first 30 in walk
        // order, not alphabetically.
        while (iterator.hasNext() && results.size < 30) {
          val path = iterator.next()
          if (!Files.isRegularFile(path)) continue
          val relative = root.relativize(path).toString().replace('\\', '/')
          // Only segments below root are checked, so the root's own name never excludes files.
          if (relative.split('/').any { it.startsWith(".") || it in ignoredDirs }) continue
          val name = path.fileName.toString().lowercase(Locale.ROOT)
          if (name.endsWith(".pprof") || name.endsWith(".pb.gz") || name.endsWith(".prof")) {
            results += relative
          }
        }
      }
    }
    return results.sorted()
  }
}
