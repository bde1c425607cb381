package com.altatix.client.request

/** A new video demo: its title, the page it shows and, optionally, the lines its narration says. */
data class VideoDemoCreate(val title: String = "", val url: String = "", val script: List<String> = emptyList())

/** A change to a demo; a field left out stays as it is. A line whose text changes loses its audio. */
data class VideoDemoEdit(val title: String? = null, val url: String? = null, val script: List<String>? = null)

/** What the script's rewrite should follow. */
data class VideoDemoRewrite(val note: String = "")

/** Says the next unsaid line of the script at [atMs] of the video, in [voice] (an espeak-ng voice id). */
data class VideoDemoSayAt(val atMs: Long = 0, val voice: String? = null)

/** Records a take of the demo's page. */
data class VideoDemoTake(val recording: VideoDemoRecording = VideoDemoRecording())

/** How long a take runs and the size of the page it pictures. */
data class VideoDemoRecording(val seconds: Double = 3.0, val width: Int = 1280, val height: Int = 720)
