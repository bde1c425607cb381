package com.altatix.livewire.model

/**
 * Opens a tap: a loopback port that forwards to [port] and records each connection through it as
 * a call. [name] labels the tap on the board; without one it is named after the port.
 */
data class TapRequest(
    val port: Int = 0,
    val name: String? = null,
)
