package com.altatix.client.response

/** The formatted [text] of [path]; [formatter] is the program that did it, or "built-in". */
data class FormatResponse(val path: String, val text: String, val formatter: String, val changed: Boolean)
