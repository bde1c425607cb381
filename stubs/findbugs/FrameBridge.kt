// Stand-in for the device screen bridge (Maestro's device channel, adb screenrecord, the iOS
// simulator's frames) that mirrors a phone's screen. None of them is installed here, so opening a
// device answers that its screen is unavailable.
package app

import app.routes.FindBugsException
import kotlinx.coroutines.flow.Flow

object FrameBridge {
    interface Frames {
        fun frames(): Flow<ByteArray>
    }

    fun open(device: String, onClose: () -> Unit): Frames =
        throw FindBugsException(503, "The screen of $device can't be mirrored: no device bridge (Maestro, adb) is installed here.")
}
