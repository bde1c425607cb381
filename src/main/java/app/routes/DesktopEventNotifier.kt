/*
 * Publishes each event string given to notifyEvent straight to DesktopEvents, without suspending
 * or returning anything.
 */
package app.routes

import com.altatix.workspace.watch.DesktopEvents

internal class DesktopEventNotifier(
    private val receiver: DesktopEvents,
) {
    fun notifyEvent(
        event: String,
    ) {
        receiver.publish(event)
    }
}
