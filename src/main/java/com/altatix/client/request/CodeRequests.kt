package com.altatix.client.request

// Bodies of the editor's POST routes under /api/code.

/** [version] is the one [path] had when it was read; null for a file that is new. */
data class SaveFileRequest(val path: String = "", val text: String = "", val version: String? = null)

data class DeleteFileRequest(val path: String = "", val version: String? = null)

data class UndoEditRequest(val id: String = "")

/** The text the editor is about to save to [path]. */
data class SaveActionsRequest(val path: String = "", val text: String = "")
