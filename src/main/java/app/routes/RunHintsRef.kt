/*
 * Suspends while the server loads run hints for the key, then returns them directly.
 */
package app.routes

import com.altatix.logindexer.RunHints

internal class RunHintsRef(private val server: AppServer) {
    suspend fun fetchRunHints(key: String): RunHints = server.loadHints(key)
}
