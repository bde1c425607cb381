package app.routes

import com.altatix.client.response.FfmpegStatusResponse
import com.altatix.demo.export.FfmpegDownload
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The FFmpeg demos export with: the one linked into [dir] by `wtfcode ffmpeg` (or install), else
 * the system's on the PATH. Nothing is downloaded: the system's package provides it.
 */
class FfmpegService(private val dir: Path) {
    suspend fun status(): FfmpegStatusResponse = runInterruptible(Dispatchers.IO) {
        val found = locate() ?: return@runInterruptible FfmpegStatusResponse(false)
        FfmpegStatusResponse(true, found.toString(), version(found))
    }

    /** Links the system's FFmpeg into [dir] as [FfmpegDownload] does; a machine without one answers 503. */
    suspend fun install(): FfmpegStatusResponse {
        val installed = FfmpegDownload(dir).ensureInstalled()
        return runInterruptible(Dispatchers.IO) { FfmpegStatusResponse(true, installed.toString(), version(installed)) }
    }

    /** The program to run; 503 when there is none. */
    fun program(): Path = locate()
        ?: throw FfmpegException("FFmpeg is not installed here. Install it with the system's package manager (for example apt-get install ffmpeg) and try again.")

    private fun locate(): Path? = dir.resolve("ffmpeg").takeIf { Files.isExecutable(it) } ?: ToolPaths.find("ffmpeg")

    /** The first line of `ffmpeg -version`, e.g. "ffmpeg version 5.1.6-0+deb12u1 …". */
    private fun version(program: Path): String? = runCatching {
        val process = ProcessBuilder(program.toString(), "-version").redirectErrorStream(true).start()
        val first = process.inputStream.bufferedReader().use { it.readLine() }
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly()
        first
    }.getOrNull()
}
