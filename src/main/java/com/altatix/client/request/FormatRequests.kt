package com.altatix.client.request

/** Formats [text] as the language of [path] says; without [text], the open folder's file at [path]. */
data class FormatRequest(val path: String, val text: String? = null)

/**
 * How code is laid out: [indentSize] spaces a level (or one tab with [useTabs]), lines up to
 * [lineWidth] where the formatter wraps, and whether a file ends with one newline.
 */
data class FormatterSettings(
    val indentSize: Int = 4,
    val useTabs: Boolean = false,
    val lineWidth: Int = 100,
    val trailingNewline: Boolean = true,
)
