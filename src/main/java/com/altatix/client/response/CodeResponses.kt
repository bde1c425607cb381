package com.altatix.client.response

// What the editor's routes under /api/code answer.

/** A file of the open folder; [version] must come back with a save or delete of it. */
data class CodeFileResponse(val path: String, val text: String, val version: String)

/**
 * One change the editor made to the open folder: [kind] is save, picture or delete; [version] is
 * the file's after it (null once deleted). [before] and [after] are the texts, given for one edit
 * only.
 */
data class CodeEditResponse(
    val id: String,
    val path: String,
    val kind: String,
    val time: Long,
    val version: String?,
    val undone: Boolean = false,
    val before: String? = null,
    val after: String? = null,
)

/** The text to save and the names of the save actions that changed it. */
data class SaveActionsResponse(val text: String, val applied: List<String>)
