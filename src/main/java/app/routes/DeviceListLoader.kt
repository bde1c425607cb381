/*
 * Returns the device list by passing the call straight to listDevices on the routes' events
 * object.
 */
package app.routes

import com.altatix.client.response.RunDeviceResponse

import kotlinx.coroutines.CoroutineScope

internal class DeviceListLoader(private val routes: RunnerRoutes) {
    suspend operator fun invoke(scope: CoroutineScope): List<RunDeviceResponse> = routes.events.listDevices()
}
