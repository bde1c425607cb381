package com.altatix.client.response

/** The inline-completion host: whether it is there and signed in, and why not. */
data class InlineStatusResponse(val installed: Boolean, val signedIn: Boolean, val message: String)

/** A suggestion for the text at the cursor; [id] is what the outcome names. */
data class InlineSuggestResponse(val id: String, val text: String)
