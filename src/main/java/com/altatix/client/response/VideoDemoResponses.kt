package com.altatix.client.response

/** A video demo: its page, its script (scenes), its take and, once made, its exported video. */
data class VideoDemoResponse(
    val id: String,
    val title: String,
    val url: String,
    /** DRAFT, RECORDED (a take exists) or EXPORTED (the MP4 is made). */
    val state: String,
    val scenes: List<VideoDemoScene>,
    /** The demo the next recording goes to (one at a time). */
    val armed: Boolean = false,
    /** What the AI answered when the script was last rewritten. */
    val scriptNote: String? = null,
    val take: VideoDemoTakeInfo? = null,
    /** The length of the finished video: the take, or longer when the narration runs past it. */
    val durationMs: Long = 0,
    val video: VideoDemoExport? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)

/** One line of the narration; [atMs] and [durationMs] are set once it is said (its audio is `<id>.wav`). */
data class VideoDemoScene(
    val id: String,
    val text: String,
    val atMs: Long? = null,
    val durationMs: Long? = null,
    val voice: String? = null,
)

/** A recording of the page: how many pictures, how long, at what size. */
data class VideoDemoTakeInfo(val url: String, val frames: Int, val durationMs: Long, val width: Int, val height: Int, val takenAt: Long)

/** The exported video and its captions, as `/files/{name}` serves them. */
data class VideoDemoExport(val file: String, val bytes: Long, val durationMs: Long, val captions: String)
