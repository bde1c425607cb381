/*
 * Identical to RunPair: asks the controller's store for test access by code and title.
 */
package review

import com.altatix.testpilot.TestAccess

internal class RunPairTwo(
    private val controller: ReviewController,
) {
    public suspend fun runPair(code: String, title: String): TestAccess =
        controller.store.getAccess(code, title)
}
