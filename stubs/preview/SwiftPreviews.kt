// Stand-in for the SwiftUI preview host: rendering a `#Preview` needs Xcode and a simulator, which
// this machine cannot have. Opening a preview answers one page event saying it is unavailable and
// why; no frames are sent, and input goes nowhere.
package com.altatix.runner.preview

import com.altatix.client.Json

/** The Swift file (relative to the open folder) to preview; none when the query has no path. */
data class SwiftPreviewAttach(val path: String) {
    companion object {
        fun fromQuery(query: (String) -> String?) = query("path")?.trim()?.ifEmpty { null }?.let(::SwiftPreviewAttach)
    }
}

sealed class SwiftPreviewEvent {
    class Frame(private val jpeg: ByteArray) : SwiftPreviewEvent() {
        fun payload() = jpeg
    }

    data class Page(val path: String, val problem: String) : SwiftPreviewEvent() {
        fun toJsonBytes(): ByteArray = Json.mapper.writeValueAsBytes(mapOf("type" to "page", "path" to path, "problem" to problem))
    }
}

object SwiftPreviews {
    /** The open preview; closing it has nothing to release. */
    suspend fun open(attach: SwiftPreviewAttach, onEvent: suspend (SwiftPreviewEvent) -> Unit): AutoCloseable {
        onEvent(SwiftPreviewEvent.Page(attach.path, "SwiftUI previews need Xcode, which this machine does not have."))
        return AutoCloseable {}
    }

    fun send(preview: AutoCloseable, bytes: ByteArray) = Unit
}
