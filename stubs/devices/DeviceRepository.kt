// Stand-in for the device hosts a run can target: iOS simulators (Xcode's simctl, macOS only)
// and Android devices and emulators (reached through adb, none attached here). Every lookup and
// the simulator's opening answer 503 unavailable with the reason.
package app.routes

import com.altatix.client.response.RunDeviceResponse

class DeviceRepository {
    fun iosDevices(): List<RunDeviceResponse> =
        throw RunException(503, "iOS simulators are not available: they need Xcode on a Mac, and this machine has none.")

    fun androidDevices(): List<RunDeviceResponse> =
        throw RunException(503, "Android devices are not available: no device or emulator is attached to this machine.")
}

/** The simulator the device runs open (stand-in: there is no simulator here to open). */
class RunStore {
    fun markOpened(): Boolean =
        throw RunException(503, "The iOS simulator is not available: it needs Xcode on a Mac, and this machine has none.")
}
