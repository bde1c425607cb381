package app.routes

import com.altatix.findbugs.target.TestDevice

/** Loads the available test devices. */
internal class TestDeviceLoader {
    /**
     * Takes no project path; the device list depends only on DeviceLister.
     */
    suspend operator fun invoke(): List<TestDevice> = DeviceLister.listDevices()
}
