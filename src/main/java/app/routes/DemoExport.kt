package app.routes

import com.altatix.client.response.DemoJobResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Makes a recorded job's files with [ffmpeg]: each scene's frame held for its seconds, into a
 * video; a poster of the first frame; captions from the scenes' lines; a page that plays the video.
 */
internal class DemoExport(private val ffmpeg: Path, private val folder: Path, private val job: DemoJobResponse) {
    private val files = folder.resolve(FILES)

    /** The names made, in [formats] order; a page brings its video with it. */
    suspend fun export(formats: List<String>): List<String> = runInterruptible(Dispatchers.IO) {
        Files.createDirectories(files)
        val wanted = if ("html" in formats && "mp4" !in formats) formats + "mp4" else formats
        wanted.map { format ->
            when (format) {
                "mp4" -> video("demo.mp4", listOf("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-movflags", "+faststart"))
                "webm" -> video("demo.webm", listOf("-c:v", "libvpx-vp9", "-deadline", "realtime", "-cpu-used", "8", "-b:v", "500k"))
                "gif" -> video("demo.gif", listOf("-vf", "fps=2,scale=480:-1:flags=lanczos"))
                "png" -> run("poster.png", listOf("-i", frame(job.scenes.first().name).toString(), "-frames:v", "1"))
                "srt" -> write("captions.srt", captions())
                else -> write("index.html", page())
            }
        }
    }

    /** The frames through FFmpeg's concat list: each `duration` holds the picture before it. */
    private fun video(name: String, codec: List<String>): String {
        val list = folder.resolve("frames.txt")
        val lines = job.scenes.flatMap { listOf("file '${frame(it.name)}'", "duration ${it.seconds}") } +
            // The concat demuxer takes the last duration only when the last file is named again.
            "file '${frame(job.scenes.last().name)}'"
        Files.write(list, lines)
        // Even sizes: x264 and yuv420p take no odd widths.
        val even = if (codec.firstOrNull() == "-vf") emptyList() else listOf("-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2,fps=10")
        return run(name, listOf("-f", "concat", "-safe", "0", "-i", list.toString()) + even + codec)
    }

    private fun run(name: String, arguments: List<String>): String {
        val out = files.resolve(name)
        val log = folder.resolve("ffmpeg.log")
        val process = ProcessBuilder(listOf(ffmpeg.toString(), "-y", "-loglevel", "error") + arguments + out.toString())
            .redirectErrorStream(true).redirectOutput(log.toFile()).start()
        try {
            if (!process.waitFor(5, TimeUnit.MINUTES)) throw FfmpegException("FFmpeg did not finish $name in five minutes.", 504)
        } finally {
            process.destroyForcibly()
        }
        if (process.exitValue() != 0) {
            throw FfmpegException("FFmpeg could not make $name: ${Files.readString(log).lines().firstOrNull { it.isNotBlank() }.orEmpty()}", 500)
        }
        return name
    }

    private fun frame(scene: String): Path = folder.resolve("frames").resolve("$scene.jpg").toAbsolutePath()

    private fun write(name: String, text: String): String {
        Files.writeString(files.resolve(name), text)
        return name
    }

    /** SubRip captions: each scene's line for as long as its frame is shown. */
    private fun captions(): String {
        var at = 0.0
        return job.scenes.mapIndexedNotNull { i, scene ->
            val from = at
            at += scene.seconds
            scene.say?.takeIf { it.isNotBlank() }?.let { "${i + 1}\n${time(from)} --> ${time(at)}\n$it\n" }
        }.joinToString("\n")
    }

    private fun time(seconds: Double): String {
        val ms = Math.round(seconds * 1000)
        return "%02d:%02d:%02d,%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
    }

    private fun page(): String {
        val title = escape(job.title)
        val lines = job.scenes.mapNotNull { it.say?.takeIf(String::isNotBlank) }.joinToString("") { "<li>${escape(it)}</li>" }
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>" +
            "<h1>$title</h1><video src=\"demo.mp4\" controls width=\"800\"></video><ol>$lines</ol></body></html>\n"
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        const val FILES = "files"
        val FORMATS = listOf("mp4", "webm", "gif", "png", "srt", "html")
    }
}
