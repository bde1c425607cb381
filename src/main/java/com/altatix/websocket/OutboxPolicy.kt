package com.altatix.websocket

/** What a socket's outbox does when the client reads slower than the server writes. */
enum class Overflow {
    /** Drop the oldest frames waiting until the new one fits. */
    DROP_OLDEST,

    /** Close the socket: the client missed frames it cannot do without. */
    CLOSE,
}

/** How much a socket may hold for a slow client: at most [maxFrames] frames and [maxBytes] bytes. */
data class OutboxPolicy(
    val maxFrames: Int = 64,
    val maxBytes: Long = 8L * 1024 * 1024,
    val overflow: Overflow = Overflow.DROP_OLDEST,
) {
    init {
        require(maxFrames > 0 && maxBytes > 0) { "An outbox holds at least one frame and one byte." }
    }
}
