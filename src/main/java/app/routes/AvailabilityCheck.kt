/*
 * Returns true only when the store is available and it finds this serial.
 */
package app.routes

import kotlinx.coroutines.CoroutineScope

private class AvailabilityCheck(
    private val device: TraceStore,
    private val serial: String,
) {
    suspend fun checkAvailable(scope: CoroutineScope): Boolean = device.isAvailable() && device.find(serial) != null
}
