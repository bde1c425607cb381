package com.altatix.client.response

/** The open folder's languages, most files first, each with the tools it is worked with. */
data class LanguagesResponse(val languages: List<LanguageResponse>)

/** A language of the open folder: how many of its files the index holds, and its tools. */
data class LanguageResponse(val id: String, val files: Int, val tools: List<ToolResponse>)

/**
 * A tool by its program name ([id]): on the PATH at [path] (null when it is not found), with the
 * [version] it reports and, once updates were checked, the [latest] one.
 */
data class ToolResponse(val id: String, val role: String, val path: String?, val version: String?, val latest: String? = null)
