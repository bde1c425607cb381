package com.altatix.demo.chrome

import app.routes.DemoException
import app.routes.TestPilotFiles
import com.altatix.client.request.ChromeFlowRequest
import com.altatix.client.response.ChromeFlowResponse
import com.altatix.client.response.ChromeFlowStepResponse
import com.altatix.client.response.ChromeVideoResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.UUID
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The flows the Chrome extension sends, kept as files under [dir]: `<id>/flow.json`, the step
 * pictures as `<id>/shots/<n>.jpg` and the clip beside them. Clips are uploaded before their flow,
 * into `videos/`, and move into the flow's folder when the flow names them.
 */
class ChromeFlows(private val dir: Path) {
    /** A stored flow and its folder: what a demo of it is recorded from. */
    class Recorded(val flow: ChromeFlowResponse, val folder: Path)

    /** Goes up at each change of what is listed here: the events feed lists it again then. */
    val revision = MutableStateFlow(0L)

    suspend fun store(request: ChromeFlowRequest): ChromeFlowResponse = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID().toString()
        val folder = dir.resolve(id)
        // The clip is checked before anything is written, so a bad name leaves no half flow behind.
        val upload = request.video?.let { name ->
            if (!SAFE_NAME.matches(name)) throw DemoException(400, "$name is not a clip name /api/chrome/videos gave.")
            dir.resolve(VIDEOS).resolve(name).takeIf { it.exists() } ?: throw DemoException(404, "No uploaded clip $name.")
        }
        Files.createDirectories(folder.resolve(SHOTS))
        var shots = 0
        val steps = request.steps.map { step ->
            val shot = step.screenshot?.takeIf { it.isNotBlank() }?.let { picture ->
                val bytes = runCatching { Base64.getMimeDecoder().decode(picture.substringAfter("base64,")) }.getOrNull()
                    ?: throw DemoException(400, "A step's screenshot is not base64.")
                Files.write(folder.resolve(SHOTS).resolve("$shots.jpg"), bytes)
                shots++
            }
            ChromeFlowStepResponse(step.action, step.text, step.value, step.url, step.atMs, shot)
        }
        upload?.let { Files.move(it, folder.resolve(it.fileName.toString()), StandardCopyOption.REPLACE_EXISTING) }
        val flow = ChromeFlowResponse(
            id, request.title?.takeIf { it.isNotBlank() } ?: request.url ?: "Recorded flow",
            request.url ?: steps.firstNotNullOfOrNull { it.url }, System.currentTimeMillis(), steps, shots, upload?.fileName?.toString(),
        )
        TestPilotFiles.write(folder.resolve(FLOW), flow)
        revision.value++
        flow
    }

    /** Every stored flow, newest first. */
    suspend fun list(): List<ChromeFlowResponse> = withContext(Dispatchers.IO) {
        if (!dir.isDirectory()) emptyList()
        else dir.listDirectoryEntries().mapNotNull { TestPilotFiles.read(it.resolve(FLOW), ChromeFlowResponse::class.java) }
            .sortedByDescending { it.createdAt }
    }

    suspend fun find(id: String): ChromeFlowResponse = withContext(Dispatchers.IO) { read(id) }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        read(id)
        @OptIn(kotlin.io.path.ExperimentalPathApi::class)
        dir.resolve(id).deleteRecursively().also { revision.value++ }
    }

    suspend fun recorded(id: String): Recorded = withContext(Dispatchers.IO) { Recorded(read(id), dir.resolve(id)) }

    /** The flow's clip: the one uploaded with it, else the demo video made of it. */
    suspend fun video(id: String): Path = withContext(Dispatchers.IO) {
        val name = read(id).video ?: throw DemoException(404, "Flow $id has no video yet.")
        dir.resolve(id).resolve(name).takeIf { it.exists() } ?: throw DemoException(404, "Flow $id has no video yet.")
    }

    suspend fun screenshot(id: String, index: Int): Path = withContext(Dispatchers.IO) {
        val flow = read(id)
        if (index !in 0 until flow.shots) throw DemoException(404, "Flow $id has no shot $index.")
        dir.resolve(id).resolve(SHOTS).resolve("$index.jpg")
    }

    /**
     * Takes an uploaded clip: [write] puts the body at the path given; the clip is named by what
     * its first bytes say it is (WebM or MP4), since the upload carries no name.
     */
    suspend fun ingestVideo(write: suspend (Path) -> Unit): ChromeVideoResponse {
        val videos = withContext(Dispatchers.IO) { Files.createDirectories(dir.resolve(VIDEOS)) }
        val id = UUID.randomUUID().toString()
        val staged = videos.resolve("$id.part")
        try {
            write(staged)
            return withContext(Dispatchers.IO) {
                val head = Files.newInputStream(staged).use { it.readNBytes(12) }
                val type = when {
                    head.size >= 4 && head[0] == 0x1A.toByte() && head[1] == 0x45.toByte() && head[2] == 0xDF.toByte() && head[3] == 0xA3.toByte() -> "webm"
                    head.size >= 8 && String(head, 4, 4, Charsets.ISO_8859_1) == "ftyp" -> "mp4"
                    else -> throw DemoException(415, "The upload is neither a WebM nor an MP4 clip.")
                }
                val clip = Files.move(staged, videos.resolve("$id.$type"))
                ChromeVideoResponse(clip.fileName.toString(), Files.size(clip))
            }
        } finally {
            withContext(Dispatchers.IO) { Files.deleteIfExists(staged) }
        }
    }

    /** Keeps [video] as the flow's clip (a demo made of it) and notes the [job] that made it. */
    suspend fun attachDemo(id: String, job: String, video: Path?) = withContext(Dispatchers.IO) {
        val flow = read(id)
        val name = video?.let { Files.copy(it, dir.resolve(id).resolve("demo.mp4"), StandardCopyOption.REPLACE_EXISTING).fileName.toString() }
        TestPilotFiles.write(dir.resolve(id).resolve(FLOW), flow.copy(demoJob = job, video = flow.video ?: name)).also { revision.value++ }
    }

    private fun read(id: String): ChromeFlowResponse =
        id.takeIf { SAFE_ID.matches(it) }?.let { TestPilotFiles.read(dir.resolve(it).resolve(FLOW), ChromeFlowResponse::class.java) }
            ?: throw DemoException(404, "No flow $id.")

    private companion object {
        const val FLOW = "flow.json"
        const val SHOTS = "shots"
        const val VIDEOS = "videos"
        val SAFE_ID = Regex("[A-Za-z0-9-]{1,64}")
        val SAFE_NAME = Regex("[A-Za-z0-9-]{1,64}\\.(webm|mp4)")
    }
}
