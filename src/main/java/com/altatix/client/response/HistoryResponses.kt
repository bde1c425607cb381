package com.altatix.client.response

/** One kept version of [file]: the edit-log entry [id] of a save, revert, picture or delete ([kind]). */
data class LocalVersionResponse(val id: String, val file: String, val kind: String, val time: Long, val bytes: Long)

/** The kept versions, newest first. */
data class LocalHistoryResponse(val versions: List<LocalVersionResponse>)

/** One version's [text] (null when the version deleted the file) and the file's text before it. */
data class LocalVersionTextResponse(
    val version: LocalVersionResponse,
    val text: String?,
    val previous: String?,
    val previousVersion: LocalVersionResponse?,
    val edits: List<LineEditResponse> = emptyList(),
)

/** A changed run of lines: [baseLines] lines from line [baseStart] became [headLines] from [headStart] (1-based). */
data class LineEditResponse(val baseStart: Int, val baseLines: Int, val headStart: Int, val headLines: Int)

/** The limits, and what the open folder's history holds now. */
data class LocalHistorySettingsResponse(val days: Int, val megabytes: Int, val versions: Int, val bytes: Long)

/** A keymap imported from an IDE's settings: its [actions] are those it binds. */
data class IdeKeymapResponse(val name: String, val parent: String?, val actions: Int)

/** An imported settings profile and the files it holds. */
data class IdeProfileResponse(val name: String, val files: List<String>)

/** What one import kept from the zip [name]. */
data class IdeImportResponse(val name: String, val imported: List<String>)
