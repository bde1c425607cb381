/*
 * Passes every announcement of each emitted list to the server's notification manager, in list
 * order.
 */
package app.routes

import com.altatix.notification.Announcement

import kotlinx.coroutines.flow.FlowCollector

class AnnouncementCollector(private val server: AppServer) : FlowCollector<List<Announcement>> {
    override suspend fun emit(value: List<Announcement>) = showAnnouncements(value)

    private suspend fun showAnnouncements(announcements: List<Announcement>) = with(server) {
        // Read once per batch, and an empty list shows nothing.
        val manager = notificationManager
        for (next in announcements) {
            manager.show(next)
        }
    }
}
