package app.routes

import com.altatix.client.response.NotificationListResponse
import com.altatix.client.response.NotificationResponse
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The notifications of this server, newest first, kept in memory. [ProgressTracker] and the
 * announcements write them; the routes list, mark and clear them; [flow] tells each change.
 */
class NotificationSource(private val capacity: Int = 200) {
    private val entries = LinkedHashMap<String, NotificationResponse>()
    private val changes = MutableSharedFlow<NotificationResponse>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private val runningCount = MutableStateFlow(0)

    /** How many pieces of work are running now. */
    val running: StateFlow<Int> = runningCount.asStateFlow()

    fun flow(): Flow<NotificationResponse> = changes.asSharedFlow()

    fun list(limit: Int): NotificationListResponse = synchronized(entries) {
        val newestFirst = entries.values.reversed()
        NotificationListResponse(newestFirst.take(limit.coerceAtLeast(0)), newestFirst.count { !it.read })
    }

    fun markRead(ids: List<String>): NotificationListResponse {
        val wanted = ids.toSet()
        val now = System.currentTimeMillis()
        val changed = synchronized(entries) {
            entries.values.filter { it.id in wanted && !it.read }.map { old ->
                old.copy(read = true, updatedAt = now).also { entries[old.id] = it }
            }
        }
        changed.forEach { changes.tryEmit(it) }
        return list(DEFAULT_LIMIT)
    }

    /** Removes every notification whose work has ended; running work stays until it ends. */
    fun clear(): NotificationListResponse {
        synchronized(entries) {
            entries.values.removeIf { it.state != RUNNING }
            runningCount.value = entries.values.count { it.state == RUNNING }
        }
        return list(DEFAULT_LIMIT)
    }

    /** Adds or replaces [notification] by its id and tells the change. */
    fun put(notification: NotificationResponse) {
        synchronized(entries) {
            entries.remove(notification.id)
            entries[notification.id] = notification
            // The oldest ended entries go first once the store is full.
            while (entries.size > capacity) {
                val oldest = entries.values.firstOrNull { it.state != RUNNING } ?: entries.values.first()
                entries.remove(oldest.id)
            }
            runningCount.value = entries.values.count { it.state == RUNNING }
        }
        changes.tryEmit(notification)
    }

    fun get(id: String): NotificationResponse? = synchronized(entries) { entries[id] }

    companion object {
        const val RUNNING = "running"
        private const val DEFAULT_LIMIT = 50
    }
}
