package app.routes

import com.altatix.client.response.QaCaseResponse

/**
 * Returns the plan's cases as stored, with no filtering or ordering.
 */
internal class QaCasesLoader(private val server: AppServer) {

    // Cases of the cached QA plan; empty when no plan is cached.
    suspend fun startWithArgs(owner: String, name: String): List<QaCaseResponse> =
        server.artifactStore.plan(owner, name)?.cases ?: emptyList()
}
