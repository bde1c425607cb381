package com.altatix.notebook

/**
 * One message of a notebook's kernel, as the live socket sends it: [type] is the Jupyter message type
 * (stream, execute_result, display_data, error, status, execute_reply…), [run] the id of the run that
 * caused it, [text] its readable text and [data] its MIME bundle when it has one.
 */
data class NotebookEvent(
    val path: String,
    val type: String,
    val run: String? = null,
    val text: String? = null,
    val data: Map<String, Any?>? = null,
    val state: String? = null,
)
