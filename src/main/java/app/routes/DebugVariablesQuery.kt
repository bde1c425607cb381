/*
 * Suspends while DebugClient.debugVariables fetches the response for one id; nothing is cached or
 * transformed here.
 */
package app.routes

import com.altatix.client.response.DebugVariablesResponse

internal class DebugVariablesQuery(
    private val receiver: DebugClient,
) {
    suspend fun fetchDebugVariables(
        id: String,
    ): DebugVariablesResponse = receiver.debugVariables(id)
}
