/*
 * Resolves each test case request in a workspace to its id, in request order.
 */
package app.client.ops

import com.altatix.client.request.TestCaseRequest

class TestCaseIdCollector(private val owner: ReviewController) {
    /**
     * Lookups run one after another, so a lookup that throws stops the whole list.
     */
    suspend fun collectIds(workspace: String, requests: List<TestCaseRequest>): List<String> =
        requests.map { owner.testCaseService().lookup(workspace, it).id }
}
