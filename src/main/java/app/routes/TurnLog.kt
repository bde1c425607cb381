package app.routes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * One turn's events in order, shared by the AI chat, the dashboard's review and chat turns and the
 * coding agent's turns. An event's index is its id: a client that lost the stream asks again for
 * those after the last id it saw. Once the last event is in, the log takes no more.
 */
class TurnLog<E> {
    private val events = mutableListOf<E>()
    private val size = MutableStateFlow(0)
    @Volatile var finished = false
        private set

    /** Adds [event], the turn's end when [last]; false when the turn had already ended. */
    fun add(event: E, last: Boolean = false): Boolean {
        synchronized(events) {
            if (finished) return false
            events += event
            if (last) finished = true
            size.value = events.size
        }
        return true
    }

    fun events(): List<E> = synchronized(events) { events.toList() }

    /** The events from index [from] on, then each new one until the turn ends. */
    fun follow(from: Int): Flow<Pair<Int, E>> = flow {
        var next = from.coerceAtLeast(0)
        while (true) {
            size.first { it > next || finished }
            val batch = synchronized(events) { events.subList(minOf(next, events.size), events.size).toList() }
            batch.forEach { emit(next++ to it) }
            if (finished && next >= size.value) break
        }
    }
}
