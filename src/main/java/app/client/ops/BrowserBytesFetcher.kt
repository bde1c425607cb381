/*
 * Returns screenshot bytes from the current workspace root's browser, or null when there is no
 * root or no browser.
 */
package app.client.ops

class BrowserBytesFetcher(
    private val appState: AppState,
) {
    suspend fun fetchScreenshot(): ByteArray? {
        val root = appState.workspaceManager.currentRoot() ?: return null
        val browser = appState.browserRegistry.browserFor(root)?.browser ?: return null
        return browser.screenshotBytes()
    }
}
