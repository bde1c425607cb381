/*
 * Reads the run devices from the store that RunnerRoutes hands out for the given routes.
 */
package app.routes

import com.altatix.client.response.RunDeviceResponse
import kotlinx.coroutines.CoroutineScope

class DeviceFetchTask(private val routes: RunnerRoutes) {
    suspend fun fetchDevices(scope: CoroutineScope): List<RunDeviceResponse> {
        return RunnerRoutes.getStore(routes).getRunDevices()
    }
}
