package com.altatix.automator.live

/** One input a person gives a live browser screen, in the page's CSS pixels. */
sealed interface LiveInput {
    data class Pointer(val kind: Kind, val x: Double, val y: Double, val button: String, val clicks: Int) : LiveInput {
        enum class Kind { DOWN, UP, MOVE }
    }

    /** A key pressed ([down]) or released, by its DOM key name ("a", "Enter"). */
    data class Key(val down: Boolean, val key: String) : LiveInput

    /** Text typed at the focused field as a whole. */
    data class Text(val text: String) : LiveInput

    data class Wheel(val x: Double, val y: Double, val dx: Double, val dy: Double) : LiveInput
}
