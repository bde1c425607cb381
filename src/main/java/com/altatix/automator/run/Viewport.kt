package com.altatix.automator.run

/** A browser page's size in CSS pixels. */
data class Viewport(val width: Int, val height: Int)
