/*
 * Fetches test access from the controller's store for the given code and title.
 */
package review

import com.altatix.testpilot.TestAccess

internal class RunPair(
    private val controller: ReviewController,
) {
    public suspend fun runPair(code: String, title: String): TestAccess =
        controller.store.getAccess(code, title)
}
