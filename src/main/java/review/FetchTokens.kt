/*
 * Returns the captured tokens from the controller's file service as it reports them.
 */
package review

import com.altatix.automator.live.CapturedToken

internal class FetchTokens(
    private val controller: ReviewController,
) {
    public suspend fun fetchTokens(): List<CapturedToken> = controller.fileService.capturedTokens()
}
