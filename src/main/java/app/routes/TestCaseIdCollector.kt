package app.routes

import com.altatix.client.request.TestCaseRequest

/**
 * Ids come back in request order; an empty list makes no calls, and any exception stops the
 * remaining requests.
 */
internal class TestCaseIdCollector(
    private val server: AppServer,
) {
    // Creates the test cases one after another and collects the returned ids.
    suspend fun invokeTyped(parentId: String, requests: List<TestCaseRequest>): List<String> =
        requests.map { tc -> (server.getQuotaService() as TestCaseClient).createTestCase(parentId, tc).id }
}
