/*
 * Launches the startup task in the given scope without waiting for it to finish.
 */
package app.routes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScopeStartLambda(private val task: StartupTask) {
    fun runOn(scope: CoroutineScope) {
        scope.launch { task.execute() }
    }
}
