/*
 * Resolves a URL through the controller's lookup service and returns its test project response.
 */
package review

import com.altatix.client.response.TestProjectResponse

internal class RunTextLookup(
    private val controller: ReviewController,
) {
    public suspend fun runTextLookup(url: String): TestProjectResponse = controller.lookupService.lookup(url)
}
