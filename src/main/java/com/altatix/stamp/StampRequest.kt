package com.altatix.stamp

/** A stamp put on a scene: its [text], and the scene's [node] it marks when it marks one. */
data class StampRequest(val scene: String = "", val text: String = "", val node: String? = null)
