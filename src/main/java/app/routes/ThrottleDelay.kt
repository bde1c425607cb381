package app.routes

import kotlinx.coroutines.delay

// Waits 250 ms for each frame.
internal val throttleDelay: suspend (SseEvent.BinaryFrame) -> Unit = { delay(250L) }
