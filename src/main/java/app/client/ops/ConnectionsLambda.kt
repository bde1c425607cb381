/*
 * Suspends while the controller's connection manager lists connections, then returns that list
 * unchanged.
 */
package app.client.ops

import com.altatix.datasource.connection.ConnectionView
import kotlinx.coroutines.CoroutineScope

class ConnectionsLambda(
    private val reviewController: ReviewController
) {
    suspend fun runConnections(scope: CoroutineScope): List<ConnectionView> =
        reviewController.connectionManager.listConnections()
}
