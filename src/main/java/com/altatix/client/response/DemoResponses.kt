package com.altatix.client.response

/** A stored Chrome-extension flow; [shots] is how many step pictures it has, [video] its clip's file name. */
data class ChromeFlowResponse(
    val id: String,
    val title: String,
    val url: String?,
    val createdAt: Long,
    val steps: List<ChromeFlowStepResponse>,
    val shots: Int,
    val video: String? = null,
    val demoJob: String? = null,
)

/** A stored step; [shot] is the index of its picture under `/shots/`, when it had one. */
data class ChromeFlowStepResponse(
    val action: String,
    val text: String? = null,
    val value: String? = null,
    val url: String? = null,
    val atMs: Long? = null,
    val shot: Int? = null,
)

/** An uploaded clip, named for the flow that follows it. */
data class ChromeVideoResponse(val video: String, val bytes: Long)

/**
 * A demo-studio job: recorded scenes of an app's pages and the files exported from them. [state]
 * is `recording`, `recorded`, `failed` or `cancelled`; [note] is what the AI model said of it.
 */
data class DemoJobResponse(
    val id: String,
    val title: String,
    val origin: String?,
    val state: String,
    val createdAt: Long,
    val scenes: List<DemoSceneResponse>,
    val files: List<String> = emptyList(),
    val detail: String? = null,
    val note: String? = null,
    val flow: String? = null,
)

/**
 * One scene of a job: [name] is its frame's name under `/frames/`, [recorded] once it has one;
 * [action] (`open`, `click`, `input`, `key`, `scroll`, `back`) on [value] is what leads to it.
 */
data class DemoSceneResponse(
    val name: String,
    val action: String,
    val value: String? = null,
    val say: String? = null,
    val seconds: Double = 2.0,
    val recorded: Boolean = false,
)

/** One exported file of a job, for the library. */
data class DemoLibraryItem(val job: String, val title: String, val name: String, val bytes: Long)

/** The FFmpeg demos export with: where it is and what it says of itself. */
data class FfmpegStatusResponse(val installed: Boolean, val path: String? = null, val version: String? = null)

/** A page or endpoint of the open folder's app that a demo could show, where its source says so. */
data class DemoCandidate(
    val kind: String,
    val method: String?,
    val path: String,
    val file: String,
    val line: Int,
    val framework: String,
)

/** An address the app's files name for it (a dev server, a homepage). */
data class DemoOrigin(val url: String, val file: String, val line: Int)

data class DemoCandidatesResponse(val candidates: List<DemoCandidate>, val origins: List<DemoOrigin>, val truncated: Boolean = false)

/**
 * The demos suggested for the open folder: the [items] kept (published, or built from the pages
 * found), the [summary] of them and the model's [note].
 */
data class DemoSuggestionsResponse(
    val root: String,
    val summary: String,
    val items: List<Map<String, Any?>>,
    val candidates: Int,
    val origins: List<String>,
    val note: String? = null,
    val published: Boolean = false,
)
