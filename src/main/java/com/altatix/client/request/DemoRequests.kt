package com.altatix.client.request

/**
 * A flow the Chrome extension recorded: the page it began on, its steps, and the clip it uploaded
 * first through `/api/chrome/videos` ([video], the name that call answered). [demo], when given,
 * is the video demo the recording is taken for.
 */
data class ChromeFlowRequest(
    val title: String? = null,
    val url: String? = null,
    val steps: List<ChromeFlowStep> = emptyList(),
    val video: String? = null,
    val demo: String? = null,
)

/**
 * One recorded step: [action] is `open`, `click`, `input`, `key` or `scroll`; [text] the visible
 * text clicked, [value] what was typed or pressed, [url] the page after it; [screenshot] a JPEG,
 * base64 or a `data:image/jpeg;base64,` address; [atMs] where in the clip it happened.
 */
data class ChromeFlowStep(
    val action: String,
    val text: String? = null,
    val value: String? = null,
    val url: String? = null,
    val atMs: Long? = null,
    val screenshot: String? = null,
)

/**
 * A demo to record in the studio: each scene is a page of the app at [origin] (else the app
 * registered with `/api/demo/app`), held for its seconds, with the line said over it.
 */
data class DemoRecordRequest(
    val title: String? = null,
    val origin: String? = null,
    val scenes: List<DemoSceneRequest> = emptyList(),
)

data class DemoSceneRequest(val path: String = "/", val say: String? = null, val seconds: Double? = null)

/** A change to one recorded scene: its line and how long it is held. */
data class DemoSceneEdit(val say: String? = null, val seconds: Double? = null)

/** The files to export a job to: `mp4`, `webm`, `gif`, `png` (a poster), `srt` (captions), `html`. */
data class DemoExportRequest(val formats: List<String> = listOf("mp4"))

/** The app a demo is recorded on; [runner], when given, is the shell command that starts it. */
data class DemoAppRequest(val origin: String, val runner: String? = null)

/** Something a demo needs running first: [command] in [cwd] (of the open folder), ready when [ready] answers or is printed. */
data class DemoNeed(val name: String, val command: String, val cwd: String = "", val ready: String = "")
