package com.altatix.cli

import app.routes.AppPaths
import app.routes.AppServer
import app.routes.BugHuntCommands
import app.routes.FfmpegException
import app.routes.GrammarRegistry
import app.routes.IdleExit
import app.routes.StdinWatcher
import app.UserFacingException
import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import com.altatix.demo.export.FfmpegDownload
import com.altatix.license.DesktopLaunch
import com.altatix.workspace.DefaultWorkspaceManager
import java.net.BindException
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.runBlocking

private const val USAGE = "Usage:\n  wtfcode serve [folder] [--port 8767]   Start the app; open http://127.0.0.1:<port>\n        [--exit-when-stdin-closes]           Stop when stdin ends (used by the desktop app)\n        [--watcher=desktop]                  The desktop app watches the folder and says what changed on stdin\n  wtfcode scan <folder> [--out file]     Index a folder and print its call graph as JSON\n  wtfcode search <folder> <words\u2026>       Index a folder and search it\n  wtfcode find-bugs --help                Show the PR testing commands for CLI agents\n  wtfcode license status                  Show the installed license status\n  wtfcode grammars                       Download every language grammar now (for offline use)\n        [--export <folder>]                  Also copy them into a folder, for an installer to carry\n  wtfcode ffmpeg                         Install the FFmpeg demos use (as Demo Studio's Install FFmpeg does)"

// CLI entry point (wtfcode serve [folder] [--port N] |
//   wtfcode find-bugs ... | wtfcode scan <folder> [--out f] | wtfcode search ...
//   | wtfcode license status | wtfcode grammars [--export <dir>] | wtfcode ffmpeg | wtfcode warm).
fun main(args: Array<String>) {
  // With no arguments the command is null. The data directory and grammar registry are still
  // prepared, then the `else` branch prints usage and exits 2.
  val command = args.firstOrNull()

  // Grammar diagnostics report availability and exit without creating the license gate.
  if (command == "grammars") {
    printGrammarStatus(args)
    return
  }
  // Agent command surface for PR testing (see `find-bugs --help`); exits with its own code when non-zero
  if (command == "find-bugs") {
    val exitCode = BugHuntCommands().runCli(args.drop(1))
    // A zero code returns normally, so the JVM ends with status 0 without an explicit exit.
    if (exitCode != 0) System.exit(exitCode)
    return
  }

  // A missing or non-numeric value after `--port` falls back to 8767, so `--port abc` serves on
  // 8767. The 1024..65535 range is checked only for `serve`.
  val port = args.indexOf("--port").let { if (it >= 0) args.getOrNull(it + 1)?.toIntOrNull() else null } ?: 8767
  // The folder is the second argument unless it starts with `--`, so `serve --port 9000` gets no
  // folder rather than the folder "--port".
  val positionalFolder = args.getOrNull(1)?.takeUnless { it.startsWith("--") }

  val dataDir = AppPaths.resolveDataDir(migrate = command == "serve")
  // Every command except `warm` prepares the grammar registry from the configured grammar directory, if there is one.
  if (command != "warm") {
    AppPaths.grammarsDir()?.let { GrammarRegistry.prepareFor(it) }
  }

  try {
    // Only `serve` reads the desktop launch identity from the system properties.
    val desktopLaunch = if (command == "serve") readDesktopLaunch() else null
    val licenseGate = LicenseGate(dataDir, desktopLaunch = desktopLaunch)

    // Drive the chosen command: blocks for `serve`, prints to stdout, and exits the JVM (1 error, 2 usage).
    when (command) {
      "ffmpeg" -> installFfmpeg()

      "search" -> {
        // The license is checked before the arguments, so an invalid license is reported even when
        // the usage is also wrong.
        runBlocking { licenseGate.requireValid() }
        // Everything after the folder is the query, so `search src foo bar` searches "foo bar".
        val queryText = args.drop(2).joinToString(" ")
        if (positionalFolder == null || queryText.isBlank()) {
          System.err.println(USAGE)
          System.exit(2)
        } else {
          val indexer = DefaultWorkspaceManager(resolveRoot = { requested -> resolveSearchRoot(dataDir, requested) })
          val result = runBlocking {
            indexer.index(Path.of(positionalFolder).toAbsolutePath().normalize())
            indexer.search(queryText, 10)
          }
          if (result.hits.isEmpty()) println("No matches for \"${result.query}\".")
          for (hit in result.hits) {
            println(
              "${hit.file}:${hit.startLine}-${hit.endLine}  ${hit.symbol ?: ""}  [${hit.match} ${hit.score}]"
            )
            // Each excerpt line is numbered from excerptStartLine: with start 40, the lines print
            // as 40, 41, 42 and so on.
            hit.excerpt.lines().forEachIndexed { i, l -> println("  ${hit.excerptStartLine + i} | $l") }
            println()
          }
        }
      }

      "scan" -> {
        runBlocking { licenseGate.requireValid() }
        // Standalone index with no port bind, so `scan` can run beside a running `serve`.
        val indexer = DefaultWorkspaceManager(resolveRoot = { requested -> resolveScanRoot(dataDir, requested) })
        val requestedFolder = positionalFolder ?: "."
        val response = runBlocking {
          indexer.index(Path.of(requestedFolder).toAbsolutePath().normalize())
        }
        val json = Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(response)
        val out = args.indexOf("--out").let { if (it >= 0) args.getOrNull(it + 1) else null }
        if (out == null) {
          println(json)
        } else {
          // The JSON goes to the file; the summary goes to stderr.
          val outPath = Path.of(out).toAbsolutePath()
          // An absolute path with a file name always has a parent, so missing directories along
          // `--out` are created before the write.
          Files.createDirectories(outPath.parent)
          Files.writeString(outPath, json)
          System.err.println(
            "Mapped ${response.files} files, ${response.nodes.size} functions, ${response.edges.size} links → $outPath"
          )
        }
      }

      "warm" -> {
        // Starts the server once on a free port without a workspace, then exits.
        val freePort = ServerSocket(0).use { it.localPort }
        AppServer(dataDir, freePort, licenseGate).startServer(null)
        System.exit(0)
      }

      "serve" -> {
        // A failed `require` throws IllegalArgumentException, which the outer handler reports with
        // exit code 2.
        require(port in 1024..65535) { "Port must be between 1024 and 65535" }
        // `--exit-when-stdin-closes`: stop when stdin ends (used by the desktop app).
        if (args.contains("--exit-when-stdin-closes")) StdinWatcher.start()
        // `--watcher=desktop`: the desktop app watches the folder and says what changed on stdin.
        val watcherIsTheDesktopApp = args.contains("--watcher=desktop") && args.contains("--exit-when-stdin-closes")
        val server = AppServer(
          dataDir,
          port,
          licenseGate,
          watcherIsTheDesktopApp,
          idleExit = IdleExit.from(dataDir),
        )
        // Fail loudly when the port is taken.
        try {
          server.startServer(positionalFolder?.let { Path.of(it).toAbsolutePath().normalize() })
        } catch (e: BindException) {
          System.err.println(
            "Could not bind 127.0.0.1:$port (${e.message}). Stop the process using that port or choose another with --port."
          )
          System.exit(1)
        }
        // This is reached only after a successful bind, because a BindException exits the JVM
        // first.
        server.scheduleStartupRecord()
        // Block the main thread forever; server threads keep the JVM alive.
        Thread.currentThread().join()
      }

      "license" -> {
        // `status` is the only `license` subcommand; anything else, or nothing, is a usage error.
        if (args.getOrNull(1) == "status") {
          println(runBlocking { licenseGate.currentMessage() })
        } else {
          System.err.println(USAGE)
          System.exit(2)
        }
      }

      else -> {
        System.err.println(USAGE)
        System.exit(2)
      }
    }
  } catch (rejected: UserFacingException) {
    System.err.println(rejected.message)
    System.exit(1)
  } catch (e: IllegalArgumentException) {
    System.err.println(e.message)
    System.exit(2)
  }
}

/**
 * Reads the desktop launch identity from the JVM properties. A missing, unparsable or invalid pair counts as absent.
 */
private fun readDesktopLaunch(): DesktopLaunch? {
  val runIdentifier = System.getProperty("wtfcode.desktop.launch")
  val appVersion = System.getProperty("wtfcode.desktop.version")
  if (runIdentifier == null || appVersion == null) return null
  // A malformed run identifier makes UUID.fromString throw; runCatching turns that into null.
  return runCatching { DesktopLaunch(UUID.fromString(runIdentifier), appVersion) }
    .getOrNull()
    ?.takeIf { it.valid() }
}

// Maps a requested workspace root for `search` through the data directory.
private fun resolveSearchRoot(dataDir: Path, requested: Path): Path =
  AppPaths.workspaceIndexPath(dataDir, requested)

// Maps a requested workspace root for `scan` through the data directory.
private fun resolveScanRoot(dataDir: Path, requested: Path): Path =
  AppPaths.workspaceIndexPath(dataDir, requested)

/**
 * Formats one unavailable grammar as `name (detail)`.
 */
private fun formatUnavailable(entry: Map.Entry<String, String>): String = "${entry.key} (${entry.value})"

/**
 * `wtfcode grammars` reports whether every grammar is available (in the export folder, when one is given) and exits
 * with 1, naming the missing ones, when any is not.
 */
private fun printGrammarStatus(args: Array<String>) {
  // `--export` given as the last argument has no folder, so the check falls back to the registry's
  // own grammars.
  val exportFolder = args.indexOf("--export").let { index ->
    if (index >= 0) args.getOrNull(index + 1)?.let(Path::of)?.toAbsolutePath()
    else null
  }
  val unavailable: Map<String, String> = if (exportFolder != null) GrammarRegistry.unavailableIn(exportFolder)
    else GrammarRegistry.unavailableFor(GrammarRegistry.allNames())
  if (unavailable.isEmpty()) {
    val location = if (exportFolder != null) " in $exportFolder" else ""
    println(
      "All ${GrammarRegistry.allNames().size} grammars are available" +
        "$location: ${GrammarRegistry.allNames().joinToString()}"
    )
    return
  }
  System.err.println("Unavailable: ${unavailable.entries.joinToString("; ", transform = ::formatUnavailable)}")
  System.exit(1)
}

/**
 * Installs FFmpeg into the data directory and prints where it is; a failure prints its message and exits with 1.
 */
private fun installFfmpeg() {
  val directory = AppPaths.resolveDataDir().resolve("ffmpeg")
  val ffmpeg = FfmpegDownload(directory)
  try {
    println("FFmpeg b6.1.1 is at ${runBlocking { ffmpeg.ensureInstalled() }}")
  } catch (unavailable: FfmpegException) {
    System.err.println(unavailable.message)
    System.exit(1)
  }
}
