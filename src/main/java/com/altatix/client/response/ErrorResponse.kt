package com.altatix.client.response

/** The body of every error answer: a stable [code] the UI switches on, and text for people. */
data class ErrorResponse(
    val code: String,
    val message: String?,
    val details: Any? = null,
    val hint: String? = null,
)
