package com.altatix.client.response

/** A batch of file changes in the open folder; [reset] says the whole folder must be read again. */
data class ChangesResponse(val changes: List<FileChange> = emptyList(), val reset: Boolean = false)

/** [author] is who made the change, null when unknown. */
data class FileChange(val path: String, val directory: Boolean = false, val author: String? = null)
