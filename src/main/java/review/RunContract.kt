/*
 * Looks up the API contract for a scenario name in the controller's store.
 */
package review

import com.altatix.testpilot.scenario.ApiContract

internal class RunContract(
    private val controller: ReviewController,
) {
    public suspend fun runContract(scenario: String): ApiContract = controller.store.getContract(scenario)
}
