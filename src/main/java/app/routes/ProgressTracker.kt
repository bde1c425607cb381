/*
 * Turns background work and announcements into notification entries held by a NotificationSource.
 * begin puts a running entry under a random id and returns a Handle, which later rewrites that
 * entry as done, failed or cancelled. show puts an announcement under its own id, at most once per
 * tracker.
 */
package app.routes

import com.altatix.client.response.NotificationResponse
import com.altatix.notification.Announcement
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.util.UUID

/**
 * Shows background work and announcements as notifications in [source]: [begin] adds a running
 * entry, and its [Handle] ends it.
 */
class ProgressTracker(val source: NotificationSource = NotificationSource()) {
    /**
     * Read and written only inside a lock on the set itself. Ids are never removed, so an
     * announcement shows at most once for this tracker's lifetime.
     */
    private val shownAnnouncements = HashSet<String>()

    fun begin(work: Work): Handle {
        val now = System.currentTimeMillis()
        val entry = NotificationResponse(
            id = UUID.randomUUID().toString(),
            kind = work.kind,
            title = work.label,
            body = work.hint,
            state = NotificationSource.RUNNING,
            read = false,
            createdAt = now,
            updatedAt = now,
            link = work.link,
            cancellable = work.cancellable,
        )
        source.put(entry)
        return Handle(entry.id)
    }

    /** Shows an announcement once: a later online check that repeats it adds nothing. */
    fun show(announcement: Announcement) {
        // add answers false for an id already seen, so a repeated announcement returns before
        // anything is put.
        if (!synchronized(shownAnnouncements) { shownAnnouncements.add(announcement.id) }) return
        source.put(
            NotificationResponse(
                id = announcement.id,
                kind = announcement.kind,
                title = announcement.title,
                body = announcement.body,
                state = "info",
                read = false,
                createdAt = announcement.createdAt,
                updatedAt = announcement.createdAt,
                link = Link.none(),
                cancellable = false,
            ),
        )
    }

    /** Ends one piece of work; the first end wins, later calls change nothing. */
    inner class Handle(private val id: String) {
        fun complete(message: String? = null) = end("done", message)

        fun fail(message: String) = end("failed", message)

        fun cancel() = end("cancelled", null)

        private fun end(state: String, message: String?) {
            // Only a RUNNING entry is ended: a missing entry, or one already ended, returns here,
            // which is why the first end wins.
            val current = source.get(id)?.takeIf { it.state == NotificationSource.RUNNING } ?: return
            // A null or empty message keeps the work's hint as the body. read goes back to false
            // so the change shows as unread.
            source.put(
                current.copy(
                    state = state,
                    body = message?.takeIf(String::isNotEmpty) ?: current.body,
                    read = false,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
        }
    }
}
