package com.altatix.client.request

/** Imports the terminal session [id] (its transcript file's name) as a recording. */
data class ReplayImportRequest(val id: String = "")

data class ReplayStarRequest(val id: String = "", val starred: Boolean = true)

/** [stopped] ends following the session's transcript; false follows it again. */
data class ReplayStopRequest(val id: String = "", val stopped: Boolean = true)

data class ReplayDeleteRequest(val ids: List<String> = emptyList())

/** Deletes the recordings that the same filter as the recordings list matches. */
data class ReplayDeleteMatchingRequest(val agent: String? = null, val words: String? = null)

/** Without [all], starred recordings are kept. */
data class ReplayClearRequest(val all: Boolean = false)

/** Null fields are left as they are. [folders] are where terminal agents write their transcripts. */
data class ReplaySettingsRequest(val folders: List<String>? = null, val alwaysConnect: Boolean? = null)

/** A decision on one file the session changed: "accept" or "reject". */
data class SessionReviewDecideRequest(val id: String = "", val path: String = "", val decision: String = "", val note: String? = null)

/** Hands a recording's session over to an agent session here. */
data class AgentConnectRequest(val recordingId: String = "")

/**
 * Moves a terminal's session here. [pid], [started] and [fingerprint] come from the preview, so a
 * forced move ends only the process the user saw, with the flags shown.
 */
data class AgentMoveRequest(
    val sessionId: String = "",
    val force: Boolean = false,
    val pid: Long? = null,
    val started: Long? = null,
    val fingerprint: String? = null,
)
