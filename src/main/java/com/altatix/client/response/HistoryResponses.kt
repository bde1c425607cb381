package com.altatix.client.response

/** A kept version of [file]: the edit [id] of [kind] save, revert, picture or delete. */
data class LocalVersionResponse(val id: String, val file: String, val kind: String, val time: Long)

/** The kept versions, newest first. */
data class LocalHistoryResponse(val versions: List<LocalVersionResponse>)

/** A version's [text] (null once deleted) and the file's text before it. */
data class LocalVersionTextResponse(
    val version: LocalVersionResponse,
    val text: String?,
    val previous: String?,
    val previousVersion: LocalVersionResponse?,
    val edits: List<LineEditResponse> = emptyList(),
)

/** [baseLines] lines from line [baseStart] became [headLines] from [headStart] (lines count from 1). */
data class LineEditResponse(val baseStart: Int, val baseLines: Int, val headStart: Int, val headLines: Int)

/** The limits, and what the open folder's history holds now. */
data class LocalHistorySettingsResponse(val days: Int, val megabytes: Int, val versions: Int, val bytes: Long)

/** An imported keymap; [actions] counts those it binds. */
data class IdeKeymapResponse(val name: String, val parent: String?, val actions: Int)

/** An imported settings profile and the files its zip holds. */
data class IdeProfileResponse(val name: String, val files: List<String>)
