package com.altatix.client.response

/** File changes in the open folder; [reset]: read it all again. */
data class ChangesResponse(val changes: List<FileChange> = emptyList(), val reset: Boolean = false)

data class FileChange(val path: String, val directory: Boolean = false, val author: String? = null)
