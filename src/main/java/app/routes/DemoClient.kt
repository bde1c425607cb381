package app.routes

import com.altatix.client.response.DemoJobResponse
import com.altatix.client.response.DemoSceneResponse
import com.altatix.demo.chrome.ChromeFlows
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Makes demo videos of the Chrome extension's flows in the [demos] studio. */
class DemoClient(private val demos: DemoService, private val flows: ChromeFlows) {
    /**
     * Replays the flow's steps in headless Chromium as a studio job, one scene a step, and keeps
     * the MP4 made of it as the flow's video. The job answers at once, still recording.
     */
    suspend fun recordDemo(recorded: ChromeFlows.Recorded): DemoJobResponse {
        val flow = recorded.flow
        val steps = flow.steps.filter { it.action in REPLAYED }
        // A flow that does not begin by opening its page begins on the page it was recorded on.
        val opening = if (steps.firstOrNull()?.action == "open") emptyList() else listOfNotNull(flow.url?.let { DemoSceneResponse("step-0", "open", it, flow.title) })
        val scenes = opening + steps.mapIndexed { i, step ->
            val value = if (step.action == "open") step.url else step.value ?: step.text
            DemoSceneResponse("step-${i + 1}", step.action, if (step.action == "click") step.text else value, describe(step.action, step.text ?: value))
        }
        if (scenes.isEmpty()) throw DemoException(400, "Flow ${flow.id} has no step a demo replays.")
        return demos.record(flow.title, flow.url, scenes, flow.id) { job ->
            val made = demos.exportJob(job.id, listOf("mp4"))
            flows.attachDemo(flow.id, made.id, demos.fetchFile(made.id, "demo.mp4"))
        }
    }

    private fun describe(action: String, target: String?): String = when (action) {
        "open" -> "Open ${target.orEmpty()}"
        "click" -> "Click ${target.orEmpty()}"
        "input" -> "Type ${target.orEmpty()}"
        "key" -> "Press ${target.orEmpty()}"
        "scroll" -> "Scroll down"
        else -> "Go back"
    }

    private companion object {
        val REPLAYED = setOf("open", "click", "input", "key", "scroll", "back")
    }
}

/** Writes the request body to [path], refusing (413) a body over [limit] bytes. */
suspend fun ApplicationCall.receiveToFile(path: Path, limit: Long) {
    val body = receiveChannel().toInputStream()
    withContext(Dispatchers.IO) {
        body.use { input ->
            Files.newOutputStream(path).use { output ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    if (total > limit) throw HttpException(413, "The upload is over $limit bytes.")
                    output.write(buffer, 0, read)
                }
            }
        }
    }
}
