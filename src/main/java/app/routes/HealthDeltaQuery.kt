/*
 * Forwards two strings, first then second, to HealthClient.healthDelta and suspends until its
 * response arrives.
 */
package app.routes

import com.altatix.client.response.HealthDeltaResponse

internal class HealthDeltaQuery(
    private val receiver: HealthClient,
) {
    suspend fun fetchHealthDelta(
        first: String,
        second: String,
    ): HealthDeltaResponse = receiver.healthDelta(first, second)
}
