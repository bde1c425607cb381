package com.altatix.workspace.watch

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** What the desktop app, which watches the folder, says changed: one event a line of its stdin. */
class DesktopEvents {
    private val events = MutableSharedFlow<String>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun publish(event: String) {
        events.tryEmit(event)
    }

    fun events(): Flow<String> = events.asSharedFlow()
}
