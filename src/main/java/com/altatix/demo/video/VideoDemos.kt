package com.altatix.demo.video

import app.routes.BrowserSession
import app.routes.BrowserStartException
import app.routes.FfmpegException
import app.routes.FindBugsFiles
import app.routes.HttpException
import app.routes.SpeechService
import app.routes.ToolPaths
import com.altatix.automator.run.Viewport
import com.altatix.client.request.VideoDemoCreate
import com.altatix.client.request.VideoDemoEdit
import com.altatix.client.request.VideoDemoRecording
import com.altatix.client.response.VideoDemoExport
import com.altatix.client.response.VideoDemoResponse
import com.altatix.client.response.VideoDemoScene
import com.altatix.client.response.VideoDemoTakeInfo
import dev.langchain4j.model.chat.ChatModel
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tools.jackson.core.type.TypeReference
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Video demos, one folder each under [dir] (`<dir>/<id>/`): `demo.json`; the take (`take/` JPEG
 * frames from headless Chromium, `take.mp4` FFmpeg made of them, `thumbnail.jpg`); the narration
 * (`audio/<scene>.wav`, espeak-ng through [speech]); the export (`page/video.mp4`,
 * `page/captions.srt`) and its `download.zip`. Script rewrites ask [model].
 */
class VideoDemos(
    private val dir: Path,
    private val speech: SpeechService,
    private val model: ChatModel,
    private val browser: () -> BrowserSession = { BrowserSession() },
) {
    // demo.json is read, changed and written back whole: one change at a time.
    private val lock = Mutex()
    /** Goes up at each change of what is listed here: the events feed lists it again then. */
    val revision = MutableStateFlow(0L)

    suspend fun list(): List<VideoDemoResponse> = runInterruptible(Dispatchers.IO) {
        if (!Files.isDirectory(dir)) return@runInterruptible emptyList()
        Files.list(dir).use { folders -> folders.toList() }.mapNotNull { read(it.fileName.toString()) }.sortedByDescending { it.updatedAt }
    }

    suspend fun create(request: VideoDemoCreate): VideoDemoResponse {
        val now = System.currentTimeMillis()
        val demo = VideoDemoResponse(
            UUID.randomUUID().toString(), request.title.trim().ifEmpty { "Video demo" }, checkUrl(request.url),
            DRAFT, scenesOf(emptyList(), lines(request.script)), createdAt = now, updatedAt = now,
        )
        lock.withLock { runInterruptible(Dispatchers.IO) { write(demo) } }
        return demo
    }

    /** The demo, or 404 when there is none of that id. */
    suspend fun get(id: String): VideoDemoResponse = runInterruptible(Dispatchers.IO) { read(id) }
        ?: throw HttpException(404, "There is no video demo $id.")

    suspend fun edit(id: String, request: VideoDemoEdit): VideoDemoResponse = update(id) { demo ->
        val scenes = request.script?.let { scenesOf(demo.scenes, lines(it)) } ?: demo.scenes
        // Other words or another page make the exported video stale.
        val stale = scenes != demo.scenes || (request.url != null && request.url != demo.url)
        demo.copy(
            title = request.title?.trim()?.ifEmpty { null } ?: demo.title,
            url = request.url?.let(::checkUrl) ?: demo.url,
            scenes = scenes,
            video = if (stale) null else demo.video,
            state = if (stale && demo.state == EXPORTED) RECORDED else demo.state,
        )
    }.also { dropUnsaidAudio(it) }

    suspend fun delete(id: String) {
        get(id)
        lock.withLock { runInterruptible(Dispatchers.IO) { folderOf(id).toFile().deleteRecursively() } }
        revision.value++
    }

    /**
     * The model is asked for the narration as [note] wants it. Its answer is kept beside the script
     * as a note; the lines stay the person's own (or, when there are none yet, the note's sentences).
     */
    suspend fun rewriteScript(id: String, note: String): VideoDemoResponse {
        if (note.isBlank()) throw HttpException(400, "Say how the script should change.")
        val demo = get(id)
        val lines = demo.scenes.map { it.text }.ifEmpty { lines(note.split(Regex("(?<=[.!?])\\s+"))) }
        val prompt = buildString {
            append("Rewrite the narration of the video demo \"${demo.title}\" of the page ${demo.url}, one spoken line per scene.\n")
            append("Follow this note: ${note.trim()}\nThe lines now:\n")
            lines.forEach { append("- ").append(it).append('\n') }
        }
        val answer = runInterruptible(Dispatchers.IO) { model.chat(prompt) }
        return update(id) { it.copy(scenes = if (it.scenes.isEmpty()) scenesOf(emptyList(), lines) else it.scenes, scriptNote = answer) }
    }

    /** Makes this demo the one the next recording goes to, once the tools a take needs are here. */
    suspend fun arm(id: String): VideoDemoResponse {
        get(id)
        ffmpeg()
        if (ToolPaths.find("chromedriver") == null || chromium() == null) {
            throw HttpException(503, "Chromium and chromedriver are not installed: apt-get install chromium chromium-driver")
        }
        lock.withLock {
            val others = list().filter { it.armed && it.id != id }
            runInterruptible(Dispatchers.IO) { others.forEach { write(it.copy(armed = false)) } }
        }
        return update(id) { it.copy(armed = true) }
    }

    /**
     * Records [recording] seconds of the demo's page in headless Chromium: its pictures are kept as
     * JPEG files with the time each came, and FFmpeg makes them a video that shows each for as long
     * as the page did.
     */
    suspend fun take(id: String, recording: VideoDemoRecording): VideoDemoResponse {
        val demo = get(id)
        if (recording.seconds !in 0.5..120.0) throw HttpException(400, "A take runs from 0.5 to 120 seconds.")
        if (recording.width !in 160..3840 || recording.height !in 120..2160) throw HttpException(400, "The page size is out of range.")
        val ffmpeg = ffmpeg()
        val folder = folderOf(id)
        val frames = folder.resolve("take")
        withContext(Dispatchers.IO) {
            frames.toFile().deleteRecursively()
            Files.createDirectories(frames)
        }
        val limitMs = (recording.seconds * 1000).toLong()
        val times = mutableListOf<Long>()
        val session = browser()
        try {
            session.open(demo.url, Viewport(recording.width, recording.height), 1.0)
            val start = System.nanoTime()
            session.events().takeWhile { (System.nanoTime() - start) / 1_000_000 < limitMs }.collect { frame ->
                val at = (System.nanoTime() - start) / 1_000_000
                runInterruptible(Dispatchers.IO) { Files.write(frames.resolve(frameName(times.size)), frame.jpeg()) }
                times += at
            }
        } catch (e: BrowserStartException) {
            throw HttpException(503, e.message)
        } finally {
            session.awaitClosed()
            session.close()
        }
        if (times.isEmpty()) throw HttpException(502, "Chromium gave no picture of ${demo.url}.")
        // Each picture lasts until the next came; the last one until the take's end.
        val durations = times.indices.map { i -> (times.getOrNull(i + 1) ?: limitMs) - times[i] }.map { it.coerceAtLeast(40) }
        runInterruptible(Dispatchers.IO) {
            val list = frames.resolve("frames.txt")
            Files.writeString(
                list,
                buildString {
                    durations.forEachIndexed { i, ms -> append("file '${frameName(i)}'\nduration ${seconds(ms)}\n") }
                    // The concat reader takes the last duration only when a picture follows it.
                    append("file '${frameName(times.lastIndex)}'\n")
                },
            )
            run(
                ffmpeg, folder,
                listOf("-f", "concat", "-safe", "0", "-i", list.toString(), "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2,fps=25,format=yuv420p",
                    "-c:v", "libx264", "-preset", "veryfast", "-an", folder.resolve("take.mp4").toString()),
            )
            Files.copy(frames.resolve(frameName(times.size / 2)), folder.resolve("thumbnail.jpg"), StandardCopyOption.REPLACE_EXISTING)
        }
        val info = VideoDemoTakeInfo(demo.url, times.size, durations.sum(), recording.width, recording.height, System.currentTimeMillis())
        return update(id) { it.copy(take = info, state = RECORDED, video = null, durationMs = fitted(it.scenes, info.durationMs).second) }
    }

    /**
     * Lays the said lines out one after another: a line that would start before the one ahead of
     * it has ended moves later, and the video lasts until the last line ends.
     */
    suspend fun fit(id: String): VideoDemoResponse = update(id) { demo ->
        val (scenes, duration) = fitted(demo.scenes, demo.take?.durationMs ?: 0)
        demo.copy(scenes = scenes, durationMs = duration)
    }

    /** Says the next unsaid line of the script at [atMs] with espeak-ng, into `audio/<scene>.wav`. */
    suspend fun sayAt(id: String, atMs: Long, voice: String?): VideoDemoResponse {
        if (atMs < 0) throw HttpException(400, "A line is said at 0 ms or later.")
        val demo = get(id)
        val scene = demo.scenes.firstOrNull { it.atMs == null }
            ?: throw HttpException(409, if (demo.scenes.isEmpty()) "The script has no lines to say." else "Every line of the script is said already.")
        val spoken = speech.synthesize(voice ?: DEFAULT_VOICE, scene.text)
        val durationMs = runInterruptible(Dispatchers.IO) {
            val target = Files.createDirectories(folderOf(id).resolve("audio")).resolve("${scene.id}.wav")
            Files.move(spoken.file, target, StandardCopyOption.REPLACE_EXISTING)
            wavMillis(target)
        }
        return update(id) { current ->
            val scenes = current.scenes.map { if (it.id == scene.id) it.copy(atMs = atMs, durationMs = durationMs, voice = voice ?: DEFAULT_VOICE) else it }
            current.copy(scenes = scenes, durationMs = maxOf(current.durationMs, fitted(scenes, current.take?.durationMs ?: 0).second))
        }
    }

    /**
     * Exports the take with its narration as `page/video.mp4`: the lines are fitted, each one's
     * audio delayed to its time and mixed, the last picture held while the narration runs on.
     * The captions go beside it as `page/captions.srt`.
     */
    suspend fun mp4(id: String): VideoDemoResponse {
        val demo = fit(id)
        val take = demo.take ?: throw HttpException(409, "Record a take of the page before exporting.")
        val ffmpeg = ffmpeg()
        val folder = folderOf(id)
        val said = demo.scenes.filter { it.atMs != null }
        val page = folder.resolve("page")
        val bytes = runInterruptible(Dispatchers.IO) {
            Files.createDirectories(page)
            val hold = (demo.durationMs - take.durationMs).coerceAtLeast(0)
            val filters = mutableListOf("[0:v]tpad=stop_mode=clone:stop_duration=${seconds(hold)},format=yuv420p[v]")
            said.forEachIndexed { i, scene -> filters += "[${i + 1}:a]adelay=delays=${scene.atMs}:all=1[a$i]" }
            if (said.size > 1) filters += said.indices.joinToString("") { "[a$it]" } + "amix=inputs=${said.size}:duration=longest:normalize=0[a]"
            val audio = when (said.size) {
                0 -> emptyList()
                1 -> listOf("-map", "[a0]", "-c:a", "aac", "-b:a", "96k")
                else -> listOf("-map", "[a]", "-c:a", "aac", "-b:a", "96k")
            }
            val video = page.resolve("video.mp4")
            run(
                ffmpeg, folder,
                listOf("-i", folder.resolve("take.mp4").toString()) + said.flatMap { listOf("-i", folder.resolve("audio/${it.id}.wav").toString()) } +
                    listOf("-filter_complex", filters.joinToString(";"), "-map", "[v]", "-c:v", "libx264", "-preset", "veryfast") +
                    audio + listOf("-t", seconds(demo.durationMs), "-movflags", "+faststart", video.toString()),
            )
            Files.writeString(page.resolve("captions.srt"), captions(said))
            Files.size(video)
        }
        return update(id) {
            it.copy(state = EXPORTED, video = VideoDemoExport("video.mp4", bytes, demo.durationMs, "captions.srt"))
        }
    }

    /** The demo as a page: its video, and each said line at its time with its own audio. */
    suspend fun html(id: String): String {
        val demo = get(id)
        return buildString {
            append("<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>${escape(demo.title)}</title></head><body>\n")
            append("<h1>${escape(demo.title)}</h1>\n")
            if (demo.take != null) append("<video src=\"video.mp4\" controls width=\"${demo.take.width}\"></video>\n")
            append("<ol class=\"script\">\n")
            demo.scenes.forEach { scene ->
                append("<li id=\"${scene.id}\">")
                scene.atMs?.let { append("<time>${clock(it, '.')}</time> ") }
                append(escape(scene.text))
                if (scene.atMs != null) append(" <audio src=\"audio/${scene.id}.wav\" controls></audio>")
                append("</li>\n")
            }
            append("</ol>\n</body></html>\n")
        }
    }

    /** The exported video, else the take. */
    suspend fun videoFile(id: String): Path {
        get(id)
        val folder = folderOf(id)
        return listOf(folder.resolve("page/video.mp4"), folder.resolve("take.mp4")).firstOrNull { Files.isRegularFile(it) }
            ?: throw HttpException(404, "The demo has no video yet: record a take.")
    }

    /** The audio of one said line; [scene] has to be a scene id (`scene-<n>`). */
    suspend fun audio(id: String, scene: String): Path {
        if (!sceneId.matches(scene)) throw HttpException(400, "$scene is not a scene of a demo.")
        get(id)
        return folderOf(id).resolve("audio/$scene.wav").takeIf { Files.isRegularFile(it) }
            ?: throw HttpException(404, "The line $scene is not said.")
    }

    suspend fun thumbnail(id: String): Path {
        get(id)
        return folderOf(id).resolve("thumbnail.jpg").takeIf { Files.isRegularFile(it) }
            ?: throw HttpException(404, "The demo has no take yet.")
    }

    /** The exported page as one zip: index.html, the video, its captions, the lines' audio and the thumbnail. */
    suspend fun zip(id: String): Path {
        val demo = get(id)
        if (demo.video == null) throw HttpException(409, "Export the demo as MP4 before downloading it.")
        val html = html(id)
        val folder = folderOf(id)
        return runInterruptible(Dispatchers.IO) {
            val zip = folder.resolve("download.zip")
            ZipOutputStream(Files.newOutputStream(zip)).use { out ->
                out.putNextEntry(ZipEntry("index.html"))
                out.write(html.toByteArray())
                val files = listOf("page/video.mp4", "page/captions.srt", "thumbnail.jpg") + demo.scenes.filter { it.atMs != null }.map { "audio/${it.id}.wav" }
                files.map(folder::resolve).filter(Files::isRegularFile).forEach { file ->
                    out.putNextEntry(ZipEntry(folder.relativize(file).toString().removePrefix("page/")))
                    Files.copy(file, out)
                }
            }
            zip
        }
    }

    /** One exported file by its plain name (`video.mp4`, `captions.srt`). */
    suspend fun file(id: String, name: String): Path {
        if (!fileName.matches(name) || !(name.endsWith(".mp4") || name.endsWith(".srt"))) {
            throw HttpException(400, "$name is not a file name of an exported demo.")
        }
        get(id)
        return folderOf(id).resolve("page").resolve(name).takeIf { Files.isRegularFile(it) }
            ?: throw HttpException(404, "The demo has no file $name: export it first.")
    }

    private suspend fun update(id: String, change: (VideoDemoResponse) -> VideoDemoResponse): VideoDemoResponse = lock.withLock {
        runInterruptible(Dispatchers.IO) {
            val demo = read(id) ?: throw HttpException(404, "There is no video demo $id.")
            change(demo).copy(updatedAt = System.currentTimeMillis()).also(::write)
        }
    }

    /** Audio of lines that are unsaid again (an edit changed them) is removed. */
    private suspend fun dropUnsaidAudio(demo: VideoDemoResponse) = runInterruptible(Dispatchers.IO) {
        val said = demo.scenes.filter { it.atMs != null }.map { "${it.id}.wav" }.toSet()
        folderOf(demo.id).resolve("audio").toFile().listFiles()?.filter { it.name !in said }?.forEach { it.delete() }
    }

    private fun read(id: String): VideoDemoResponse? =
        if (!demoId.matches(id)) null else FindBugsFiles.read(folderOf(id).resolve("demo.json"), object : TypeReference<VideoDemoResponse>() {})

    private fun write(demo: VideoDemoResponse) = FindBugsFiles.write(folderOf(demo.id).resolve("demo.json"), demo).also { revision.value++ }

    private fun folderOf(id: String): Path = dir.resolve(id)

    private fun checkUrl(url: String): String {
        val uri = runCatching { URI(url.trim()) }.getOrNull()
        if (uri == null || uri.scheme !in setOf("http", "https") || uri.host.isNullOrEmpty()) {
            throw HttpException(400, "A demo records a web page: give its http(s) address.")
        }
        return url.trim()
    }

    private fun ffmpeg(): Path = ToolPaths.find("ffmpeg") ?: throw FfmpegException("FFmpeg is not installed: apt-get install ffmpeg")

    private fun chromium(): Path? = listOf("chromium", "chromium-browser", "google-chrome").firstNotNullOfOrNull(ToolPaths::find)

    private fun run(ffmpeg: Path, folder: Path, args: List<String>) {
        val log = folder.resolve("ffmpeg.log")
        val process = ProcessBuilder(listOf(ffmpeg.toString(), "-y", "-loglevel", "error") + args)
            .redirectErrorStream(true).redirectOutput(log.toFile()).start()
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly()
            throw FfmpegException("FFmpeg ran past 5 minutes.", 502)
        }
        if (process.exitValue() != 0) {
            throw FfmpegException("FFmpeg failed: ${Files.readAllLines(log).lastOrNull { it.isNotBlank() }.orEmpty()}", 502)
        }
    }

    companion object {
        private const val DRAFT = "DRAFT"
        private const val RECORDED = "RECORDED"
        private const val EXPORTED = "EXPORTED"
        private const val DEFAULT_VOICE = "en-us"
        // The pause kept between two lines when fitting moves one.
        private const val GAP_MS = 250L
        private val demoId = Regex("[a-z0-9-]{1,64}")
        private val sceneId = Regex("scene-[0-9]{1,6}")
        private val fileName = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,99}")

        /** The download name of a demo's zip: its title in letters, digits, dots and dashes. */
        fun safeFileName(title: String): String {
            val base = title.trim().replace(Regex("[^A-Za-z0-9._ -]"), "").replace(Regex("[\\s]+"), "-").trim('.', '-').take(80)
            return base.ifEmpty { "video-demo" } + ".zip"
        }

        private fun lines(texts: List<String>): List<String> = texts.map(String::trim).filter(String::isNotEmpty)

        /** Lines kept as they were keep their scene (and audio); changed or new ones get a fresh id. */
        private fun scenesOf(old: List<VideoDemoScene>, lines: List<String>): List<VideoDemoScene> {
            var next = (old.mapNotNull { it.id.removePrefix("scene-").toIntOrNull() }.maxOrNull() ?: 0) + 1
            return lines.mapIndexed { i, text -> old.getOrNull(i)?.takeIf { it.text == text } ?: VideoDemoScene("scene-${next++}", text) }
        }

        private fun fitted(scenes: List<VideoDemoScene>, takeMs: Long): Pair<List<VideoDemoScene>, Long> {
            var end = -GAP_MS
            val moved = scenes.filter { it.atMs != null }.sortedBy { it.atMs }.associate { scene ->
                val at = maxOf(scene.atMs!!, end + GAP_MS)
                end = at + (scene.durationMs ?: 0)
                scene.id to at
            }
            return scenes.map { scene -> moved[scene.id]?.let { scene.copy(atMs = it) } ?: scene } to maxOf(takeMs, end)
        }

        /** A WAV's length from its header's byte rate and the size of what follows the header. */
        private fun wavMillis(file: Path): Long {
            val header = ByteBuffer.wrap(Files.newInputStream(file).use { it.readNBytes(44) }).order(ByteOrder.LITTLE_ENDIAN)
            val byteRate = header.getInt(28).takeIf { it > 0 } ?: return 0
            return (Files.size(file) - 44).coerceAtLeast(0) * 1000 / byteRate
        }

        private fun captions(said: List<VideoDemoScene>): String = said.sortedBy { it.atMs }.mapIndexed { i, scene ->
            "${i + 1}\n${clock(scene.atMs!!, ',')} --> ${clock(scene.atMs + (scene.durationMs ?: 0), ',')}\n${scene.text}\n"
        }.joinToString("\n")

        private fun clock(ms: Long, mark: Char): String =
            String.format(Locale.ROOT, "%02d:%02d:%02d%c%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, mark, ms % 1000)

        private fun seconds(ms: Long): String = String.format(Locale.ROOT, "%.3f", ms / 1000.0)

        private fun frameName(index: Int): String = "frame-%05d.jpg".format(index + 1)

        private fun escape(text: String): String =
            text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
