package app.routes

import com.altatix.client.response.FileChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.withIndex
import kotlinx.coroutines.launch

/** One batch of file changes numbered [seq]; [reset] says earlier batches were lost: read it all again. */
data class LoggedChanges(val seq: Long, val changes: List<FileChange>, val reset: Boolean)

/** The code index engine under the name the event feed and the scenario code use. */
typealias ReviewApi = CallChainFetcher

/**
 * The open folder's file changes, numbered: each batch [changes] brings (one re-index) gets the next
 * seq. The last [capacity] batches are kept, so a client that reconnects can ask for what it missed.
 */
class ChangeLog(changes: Flow<List<FileChange>>, private val capacity: Int = 256) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ring = ArrayDeque<LoggedChanges>()
    private val latestSeq = MutableStateFlow(0L)

    init {
        // Undispatched, so the log listens before the first change can be told.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { changes.collect(::record) }
    }

    private fun record(files: List<FileChange>) {
        synchronized(ring) {
            val seq = latestSeq.value + 1
            ring.addLast(LoggedChanges(seq, files, false))
            if (ring.size > capacity) ring.removeFirst()
            latestSeq.value = seq
        }
    }

    fun latest(): Long = latestSeq.value

    /**
     * The batches after [seq], then each new one. When the ring no longer holds the batch right after
     * [seq], one reset at the latest seq stands for what was lost.
     */
    fun changesAfter(seq: Long): Flow<LoggedChanges> = flow {
        var next = seq
        latestSeq.collect {
            val (held, lost, last) = synchronized(ring) {
                Triple(ring.filter { it.seq > next }, (ring.firstOrNull()?.seq ?: 0L) > next + 1, ring.lastOrNull()?.seq ?: 0L)
            }
            if (lost) emit(LoggedChanges(last, emptyList(), true)) else held.forEach { emit(it) }
            next = maxOf(next, last)
        }
    }
}

fun <T> Flow<T>.mapEvents(transform: (T) -> SseEvent): Flow<SseEvent> = map(transform)

/** What [read] answers at first and after each change [this] revision tells; a read that fails (no folder open) is skipped. */
fun <T> Flow<Long>.reading(read: suspend () -> T): Flow<T> = mapNotNull { runCatching { read() }.getOrNull() }

/**
 * What [read] answers now and on each change, read again every second: for the services that keep
 * their state outside (as [ReviewService.refMoves] reads Git). A read that fails is skipped.
 */
fun <T> polled(read: suspend () -> T): Flow<T> = flow {
    while (true) {
        runCatching { read() }.onSuccess { emit(it) }
        delay(1000)
    }
}.distinctUntilChanged()

/** A revision that goes up each time what [read] answers changes. */
fun revisions(read: suspend () -> Any?): Flow<Long> = polled(read).withIndex().map { it.index.toLong() }
