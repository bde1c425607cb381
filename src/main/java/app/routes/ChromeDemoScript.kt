package app.routes

import com.altatix.client.request.VideoDemoRecording
import com.altatix.client.response.VideoDemoResponse
import com.altatix.demo.video.VideoDemos

/**
 * What the Chrome extension shows while it records: the armed video demo (the one the next
 * recording goes to), its page and the lines to say; an empty map when none is armed.
 */
suspend fun VideoDemos.script(): Map<String, Any?> {
    val armed = list().firstOrNull { it.armed } ?: return emptyMap()
    return mapOf("id" to armed.id, "title" to armed.title, "url" to armed.url, "lines" to armed.scenes.map { it.text })
}

/**
 * The extension recorded flow [flowId] for video demo [demo]: the demo takes its recording of its
 * page now, while the page is as the flow left it.
 */
suspend fun VideoDemos.record(demo: String, flowId: String): VideoDemoResponse {
    if (flowId.isBlank()) throw HttpException(400, "The recording names no flow.")
    return take(demo, VideoDemoRecording())
}
