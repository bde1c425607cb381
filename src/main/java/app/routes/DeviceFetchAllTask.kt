/*
 * Gathers device lists from two sources and returns them side by side, not merged.
 */
package app.routes

import com.altatix.client.response.RunDeviceResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class DeviceFetchAllTask(private val routes: RunnerRoutes) {
    // Runs both device loads concurrently and waits for both results.
    suspend fun fetchAll(scope: CoroutineScope): List<List<RunDeviceResponse>> {
        // awaitAll keeps launch order, so index 0 holds the loader's list, and a failure in either
        // job fails the whole call.
        return listOf(
            scope.async { DeviceListLoader(routes).loadDevices(this) },
            scope.async { DeviceFetchTask(routes).fetchDevices(this) }
        ).awaitAll()
    }
}
