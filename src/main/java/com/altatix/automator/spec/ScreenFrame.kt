package com.altatix.automator.spec

/** One picture of a live page: where it was and its size, and the JPEG. */
class ScreenFrame(val url: String, val width: Int, val height: Int, val jpeg: ByteArray)
