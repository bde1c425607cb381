/*
 * Starts this DefaultObservability instance by calling its start method.
 */
package app.routes

import com.altatix.observability.DefaultObservability
import kotlinx.coroutines.CoroutineScope

suspend fun DefaultObservability.runObservability(scope: CoroutineScope) {
    start()
}
