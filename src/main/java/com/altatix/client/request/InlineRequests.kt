package com.altatix.client.request

/** The text around the cursor in [file]: [prefix] before it, [suffix] after it. */
data class InlineSuggestRequest(val file: String = "", val prefix: String = "", val suffix: String = "")

/** Whether the suggestion [id] was taken. */
data class InlineOutcomeRequest(val id: String = "", val accepted: Boolean = false)
