/*
 * Pairs a path with optional string buffers, which default to an empty map.
 */
package com.altatix.cli.preview

data class ReactPreviewInput(
    val path: String,
    val buffers: Map<String, String> = emptyMap()
)
