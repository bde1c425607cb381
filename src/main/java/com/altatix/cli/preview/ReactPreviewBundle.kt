/*
 * Holds one preview result as immutable data; each field defaults to empty or null, so callers set
 * only what applies.
 */
package com.altatix.cli.preview

data class ReactPreviewBundle(
    val script: String = "",
    val css: String = "",
    val globals: String = "",
    val assets: Map<String, String> = emptyMap(),
    val props: Map<String, Map<String, Any?>> = emptyMap(),
    val warnings: List<String> = emptyList(),
    val timings: Map<String, Long> = emptyMap(),
    val error: String? = null
)
