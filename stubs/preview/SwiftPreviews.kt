// Stand-in for the SwiftUI preview host: rendering a `#Preview` needs Xcode and its simulator,
// which this machine cannot have. Opening a preview answers one page event saying the preview is
// unavailable and why; no frames are ever sent, and input sent to it goes nowhere.
package com.altatix.runner.preview

import com.altatix.client.Json

/** Which Swift file (relative to the open folder) the client wants previewed. */
data class SwiftPreviewAttach(val path: String) {
    companion object {
        /** Null when the query names no file. */
        fun fromQuery(query: (String) -> String?): SwiftPreviewAttach? =
            query("path")?.trim()?.takeIf { it.isNotEmpty() }?.let(::SwiftPreviewAttach)
    }
}

sealed class SwiftPreviewEvent {
    class Frame(private val jpeg: ByteArray) : SwiftPreviewEvent() {
        fun payload(): ByteArray = jpeg
    }

    data class Page(val path: String, val available: Boolean, val problem: String?) : SwiftPreviewEvent() {
        fun toJsonBytes(): ByteArray = Json.mapper.writeValueAsBytes(mapOf("type" to "page", "path" to path, "available" to available, "problem" to problem))
    }
}

/** An open preview; closing it has nothing to release here. */
class SwiftPreview(val attach: SwiftPreviewAttach) : AutoCloseable {
    override fun close() = Unit
}

object SwiftPreviews {
    suspend fun open(attach: SwiftPreviewAttach, onEvent: suspend (SwiftPreviewEvent) -> Unit): SwiftPreview {
        onEvent(SwiftPreviewEvent.Page(attach.path, false, "SwiftUI previews need Xcode, which is not available on this machine."))
        return SwiftPreview(attach)
    }

    /** Input for the preview: there is none to receive it. */
    fun send(preview: SwiftPreview, bytes: ByteArray) = Unit
}
