package com.altatix.demo.export

import app.routes.FfmpegException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Puts the FFmpeg that demos use at `<dir>/ffmpeg`. The program comes from the system's package
 * (`apt-get install ffmpeg`, or the folder WTFCODE_FFMPEG names): it is linked into [dir] and
 * checked to run.
 */
class FfmpegDownload(
    private val dir: Path,
    private val source: Path? = System.getenv("WTFCODE_FFMPEG")?.takeIf(String::isNotBlank)?.let(Path::of),
) {
    suspend fun ensureInstalled(): Path = runInterruptible(Dispatchers.IO) {
        val installed = dir.resolve("ffmpeg")
        if (runs(installed)) return@runInterruptible installed
        val found = (source?.let { listOf(it.resolve("ffmpeg"), it) } ?: systemPath()).firstOrNull(::runs)
            ?: throw FfmpegException("FFmpeg is not installed here. Install it with the system's package manager (for example apt-get install ffmpeg) and try again.")
        Files.createDirectories(dir)
        Files.deleteIfExists(installed)
        Files.createSymbolicLink(installed, found.toRealPath())
        if (!runs(installed)) throw FfmpegException("FFmpeg at $found does not run from $installed.")
        installed
    }

    private fun systemPath(): List<Path> =
        System.getenv("PATH").orEmpty().split(java.io.File.pathSeparator).filter(String::isNotBlank).map { Path.of(it, "ffmpeg") }

    /** True when [program] is a file that answers `-version`. */
    private fun runs(program: Path): Boolean {
        if (!Files.isRegularFile(program) || !Files.isExecutable(program)) return false
        val process = ProcessBuilder(program.toString(), "-version").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return false
        }
        return process.exitValue() == 0
    }
}
